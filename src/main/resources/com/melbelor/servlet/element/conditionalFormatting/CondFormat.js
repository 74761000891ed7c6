
/* Conditional formatting. settings: cond=["<a", ...]; color=["c1", ..., "c5"]; the first colour whose
   condition the value meets (value < a) is taken, else the fifth colour. */
function format(val, settings, numeric) {
	var c = /cond=\[(.*?)\]/.exec(settings), k = /color=\[(.*?)\]/.exec(settings);
	if (val == null || val === '' || !c || !k) return null;
	try {
		c = JSON.parse('[' + c[1] + ']');
		k = JSON.parse('[' + k[1] + ']');
	} catch (e) {
		return null;
	}
	for (var i = 0; i < c.length; i++) {
		if (c[i].length < 2 || !k[i]) continue;
		var lim = c[i].substring(1);
		if (numeric ? parseFloat(val) < parseFloat(lim) : val.toLowerCase() < lim.toLowerCase()) return k[i];
	}
	return k[4] || null;
}

/* Colours the elements marked data-condformat='<name of the settings input>' by their value or text. */
function formatMatchedElements(input) {
	var els = document.querySelectorAll("[data-condformat='" + input.name + "']");
	for (var i = 0; i < els.length; i++) {
		var v = els[i].value != null ? els[i].value : els[i].textContent;
		els[i].style.backgroundColor = format(v, input.value, input.getAttribute('data-type') == 'NUMERIC') || '';
	}
}
