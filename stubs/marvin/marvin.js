// Stand-in for ChemAxon's Marvin applet script (marvin.js), which cannot be had: msketch_begin,
// msketch_param and msketch_end write a text area holding the molfile instead of the
// MarvinSketch applet; document[msketch_name] offers the applet's getMol(format) and setMol(mol).
// Like Marvin, a blank structure gives the molfile of no atoms.
var msketch_name = "MSketch", msketch_size = [400, 300], msketch_params = {};

function msketch_begin(codebase, width, height) {
	msketch_size = [width, height];
	msketch_params = {};
}

function msketch_param(name, value) {
	msketch_params[name] = value;
}

function msketch_end() {
	var name = msketch_name, mol = msketch_params.mol || "";
	document.write('<textarea id="' + name + '" style="width: ' + msketch_size[0] + 'px; height: ' + msketch_size[1]
		+ 'px; font-family: monospace">\n' + mol.replace(/&/g, "&amp;").replace(/</g, "&lt;") + '</textarea>');
	document[name] = {
		getMol: function (format) {
			var mol = document.getElementById(name).value;
			return mol.trim() ? mol : "\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n";
		},
		setMol: function (mol) { document.getElementById(name).value = mol; }
	};
}
