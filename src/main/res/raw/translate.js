/* metaTranslate(lang) opens the page in Google Translate into the given language. */
function metaTranslate(lang) {
    location.href = 'https://translate.google.com/translate?sl=auto&tl=' + encodeURIComponent(lang || 'en') + '&u=' + encodeURIComponent(location.href);
}
