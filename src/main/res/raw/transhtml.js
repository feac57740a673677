/* Hands the rendered page to the app: meta.transHtml(url, title, html). */
meta.transHtml(location.href, document.title, document.documentElement.outerHTML);
