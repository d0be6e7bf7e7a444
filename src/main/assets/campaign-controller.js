/* Loaded by Modal into the campaign page: fills in the coupon code, tells the content's width and
   hands the close and copy taps to the native bridge window.AiDeal. */
window.injectCouponCode = function (code) {
    document.querySelectorAll('[data-aideal="coupon"]').forEach(function (element) {
        element.textContent = code;
    });
};

window.getOffsetWidth = function () {
    var container = document.getElementById('zc-plugincontainer');
    return (container.firstElementChild || container).offsetWidth;
};

document.addEventListener('click', function (event) {
    var target = event.target.closest('[data-aideal]');
    if (!target) return;
    var action = target.getAttribute('data-aideal');
    if (action === 'close') window.AiDeal.close();
    if (action === 'copy') window.AiDeal.copyCode();
});
