// Stand-in for ChemAxon's MarvinJS launcher (js/marvinjslauncher.js), which cannot be had:
// MarvinJSUtil.getEditor(selector) resolves to the sketcher of the stand-in editor page
// (editor.html) loaded in that iframe.
var MarvinJSUtil = {
	getEditor: function (selector) {
		var frame = document.querySelector(selector);
		return new Promise(function (resolve) {
			(function ready() {
				var w = frame.contentWindow;
				if (w && w.sketcherInstance)
					resolve(w.sketcherInstance);
				else
					setTimeout(ready, 50);
			})();
		});
	}
};
