/* Worker-side runtime, installed after each load of a worker page: metax.worker.postMessage(msg)
   sends a message to the parent page through meta.postUiMessage, and
   metax.worker.importScript(path) runs a script from the app's assets. */
(function () {
    if (typeof metax == 'undefined') window.metax = {};
    metax.worker = {
        postMessage: function (message) {
            meta.postUiMessage(typeof message == 'string' ? message : JSON.stringify(message));
        },
        importScript: function (path) {
            var code = meta.importScript(path);
            if (code) (0, eval)(code);
        }
    };
    return true;
})();
