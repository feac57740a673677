/* Globals shared by the injected scripts; kept when the base scripts are injected again. */
var metaSlide = window.metaSlide || false;
var metaScrollDelay = window.metaScrollDelay || 0;
var metaNight = window.metaNight || false;
var metaForceTrans = window.metaForceTrans || false;
var metaMarkAd = window.metaMarkAd || null;
