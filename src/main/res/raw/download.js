/* Returns the file name offered by the page's link to the url being downloaded (its download
   attribute), or '' when the page names none. */
(function (url) {
    var links = document.querySelectorAll('a[href]');
    for (var i = 0; i < links.length; i++) {
        if (links[i].href == url) {
            var name = links[i].getAttribute('download');
            if (name) return name;
        }
    }
    return '';
})("%s");
