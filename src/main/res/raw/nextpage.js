/* Appends the next chapter or page to the reader page that is showing, keeping its place.
   Filled with String.format: title, content (HTML), the end-of-chapters text, then a script call.
   The texts are read from comments so quotes and line breaks in them need no escaping. */
(function () {
    var text = function (f) {
        var s = f.toString();
        return s.slice(s.indexOf('/*') + 2, s.lastIndexOf('*/'));
    };
    var title = text(function () {/*%s*/});
    var content = text(function () {/*%s*/});
    var lastText = text(function () {/*%s*/});
    var box = document.getElementById('metaContent') || document.body;
    var part = document.createElement('div');
    part.className = 'metaPage';
    part.innerHTML = content;
    box.appendChild(part);
    if (title) document.title = title;
    var last = document.getElementById('metaLast');
    if (last == null) {
        last = document.createElement('p');
        last.id = 'metaLast';
        last.style.textAlign = 'center';
        last.style.color = '#999999';
        last.style.padding = '24px 0';
    }
    box.parentNode.appendChild(last);
    last.textContent = lastText;
    %s
})();
