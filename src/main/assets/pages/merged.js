javascript:(function () {
    /* Run in the current page when an HLS download has been merged: the app loads
       download:mergeddialog?url=<download url> while the downloads page shows, which then offers
       the merged file, and download:mergedtoast over any other page. */
    var merged = /^download:mergeddialog\?url=(.*)$/.exec(metax.URL);
    if (merged && window.metaMerged) metaMerged(merged[1]);
    else meta.toast('Download merged', 2, null);
})();
