/* Colour picker of ColorInputElement: couples the text field (#RRGGBB) with the browser's colour chooser. */
function cp_init(name) {
	var txt = document.getElementById(name), cp = document.getElementById(name + '_cp');
	if (!txt || !cp) return;
	var sync = function() { if (/^#[0-9A-Fa-f]{6}$/.test(txt.value)) cp.value = txt.value; };
	sync();
	txt.onchange = sync;
	cp.oninput = function() { txt.value = cp.value.toUpperCase(); };
}
