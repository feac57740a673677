/* Hides the elements that the ad-block element rules select for this page. */
(function () {
    if (typeof meta == 'undefined' || typeof meta.getAdbSelectorArray != 'function') return;
    var selectors = [];
    try { selectors = JSON.parse(meta.getAdbSelectorArray(location.href)) || []; } catch (e) {}
    if (selectors.length == 0) return;
    var css = '';
    for (var i = 0; i < selectors.length; i++) css += selectors[i] + '{display:none !important;}';
    var apply = function () {
        var style = document.createElement('style');
        style.id = 'metaHideUrlStyle';
        style.textContent = css;
        (document.head || document.documentElement).appendChild(style);
    };
    if (document.documentElement) apply(); else document.addEventListener('DOMContentLoaded', apply);
})();
