/* Loads lazily loaded images and fits every image to the page width. */
function showImage() {
    var images = document.getElementsByTagName('img');
    var keys = ['data-src', 'data-original', 'data-lazy-src', 'data-url', 'original', 'file'];
    for (var i = 0; i < images.length; i++) {
        var img = images[i];
        for (var k = 0; k < keys.length; k++) {
            var src = img.getAttribute(keys[k]);
            if (src && img.getAttribute('src') != src) {
                img.setAttribute('src', src);
                break;
            }
        }
        img.style.maxWidth = '100%';
        img.style.height = 'auto';
        img.style.display = '';
    }
}
showImage();
