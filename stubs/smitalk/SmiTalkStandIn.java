// Stand-in for smitalk.exe, the depiction program (outside code that cannot be had) that
// com.melbelor.chemistry.depict.SmiTalk drives over stdin/stdout; the chemistry is done by CDK.
// Started by lib/internal/linux/smitalk.exe. Each message, either way, ends with the line "Qwerty: Over.":
//   (at start)                                          -> a greeting
//   SMILESTOMDL: + SMILES                               -> molfile
//   MDLTOSMILES:[ isomeric| fingerprintSmiles| smarts] + molfile -> SMILES
//   DEPICTMOLFILE: + molfile, or a bare SMILES line     -> the drawing commands that ImageCreator parses
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

public class SmiTalkStandIn {
	static final String OVER = "Qwerty: Over.";
	static final IChemObjectBuilder BLD = SilentChemObjectBuilder.getInstance();
	static final int BOND = 1000, FONT = 400;

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		PrintStream out = new PrintStream(System.out, false, "UTF-8");
		out.print("SmiTalk stand-in (CDK) ready\n" + OVER + "\n");
		out.flush();
		List<String> msg = new ArrayList<>();
		for (String line; (line = in.readLine()) != null;) {
			line = line.replace("\r", "");
			if (!line.equals(OVER)) {
				msg.add(line);
				continue;
			}
			String answer = "";
			try {
				answer = answer(msg);
			} catch (Exception e) {
				System.err.println("smitalk stand-in: " + e + " for: " + msg);
			}
			out.print(answer.isEmpty() || answer.endsWith("\n") ? answer : answer + "\n");
			out.print(OVER + "\n");
			out.flush();
			msg.clear();
		}
	}

	static String answer(List<String> msg) throws Exception {
		String first = msg.isEmpty() ? "" : msg.get(0).trim();
		String rest = msg.size() < 2 ? "" : String.join("\n", msg.subList(1, msg.size())) + "\n";
		if (first.startsWith("SMILESTOMDL:")) {
			IAtomContainer mol = smiles(rest.trim());
			new StructureDiagramGenerator().generateCoordinates(mol);
			StringWriter sw = new StringWriter();
			try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
				w.write(mol);
			}
			return sw.toString();
		}
		if (first.startsWith("MDLTOSMILES:")) {
			// canonical, or with stereo (canonical stereo SMILES would need CDK's native InChI)
			IAtomContainer mol = molfile(rest);
			new Aromaticity(ElectronDonation.daylight(), Cycles.all()).apply(mol);
			int flavour = first.contains("isomeric") ? SmiFlavor.Isomeric : SmiFlavor.Unique;
			return new SmilesGenerator(flavour | SmiFlavor.UseAromaticSymbols).create(mol);
		}
		if (first.startsWith("DEPICTMOLFILE:")) {
			IAtomContainer mol = molfile(rest);
			if (mol.getAtomCount() > 0 && !GeometryUtil.has2DCoordinates(mol)) new StructureDiagramGenerator().generateCoordinates(mol);
			return draw(mol);
		}
		if (first.isEmpty()) return "";
		if (first.contains(">")) {
			IReaction rxn = new SmilesParser(BLD).parseReactionSmiles(first.replace("[D]", "[2H]"));
			IAtomContainer reactants = BLD.newAtomContainer(), products = BLD.newAtomContainer();
			for (IAtomContainer m : rxn.getReactants().atomContainers()) reactants.add(m);
			for (IAtomContainer m : rxn.getProducts().atomContainers()) products.add(m);
			new StructureDiagramGenerator().generateCoordinates(reactants);
			new StructureDiagramGenerator().generateCoordinates(products);
			return draw(reactants) + draw(products);
		}
		IAtomContainer mol = smiles(first);
		new StructureDiagramGenerator().generateCoordinates(mol);
		return draw(mol);
	}

	static IAtomContainer smiles(String smi) throws Exception {
		return new SmilesParser(BLD).parseSmiles(smi.replace("[D]", "[2H]"));
	}

	static IAtomContainer molfile(String mol) throws Exception {
		try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(mol))) {
			return r.read(BLD.newAtomContainer());
		}
	}

	/** Drawing commands: coordinates scaled to a bond of about 1000 units, y down, centred on 0. */
	static String draw(IAtomContainer mol) {
		int n = mol.getAtomCount();
		if (n == 0) return "";
		Cycles.markRingAtomsAndBonds(mol);
		double s = mol.getBondCount() > 0 ? BOND / GeometryUtil.getBondLengthMedian(mol) : 1;
		double[] x = new double[n], y = new double[n];
		for (int i = 0; i < n; i++) {
			Point2d p = mol.getAtom(i).getPoint2d();
			x[i] = p.x * s;
			y[i] = -p.y * s;
		}
		// labels: flags and tokens of the text command, hydrogens put left when the bonds go right
		String[] flags = new String[n], tokens = new String[n], colours = new String[n];
		int[] hLeft = new int[n];
		double minX = Double.MAX_VALUE, maxX = -minX, minY = minX, maxY = -minX;
		for (IAtom a : mol.atoms()) {
			int i = a.getIndex();
			double right = 0;
			if (label(a)) {
				int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
				int q = a.getFormalCharge() == null ? 0 : a.getFormalCharge();
				String sym = "H".equals(a.getSymbol()) && Integer.valueOf(2).equals(a.getMassNumber()) ? "D" : a.getSymbol();
				double dx = 0;
				for (IAtom o : mol.getConnectedAtomsList(a)) dx += x[o.getIndex()] - x[i];
				hLeft[i] = h > 0 && dx > 1 ? h : 0;
				StringBuilder f = new StringBuilder("0"), t = new StringBuilder(sym);
				if (h > 0 && hLeft[i] == 0) {
					f.append('0');
					t.append(" H");
					if (h > 1) {
						f.append('2');
						t.append(' ').append(h);
					}
				}
				if (q != 0) {
					f.append('1');
					t.append(' ').append(Math.abs(q) > 1 ? Integer.toString(Math.abs(q)) : "").append(q > 0 ? '+' : '-');
				}
				flags[i] = f.toString();
				tokens[i] = t.toString();
				colours[i] = colour(sym);
				right = 300 * (t.length() - sym.length()) / 2.0 + 150 * sym.length();
			}
			minX = Math.min(minX, x[i] - 300 - (hLeft[i] > 0 ? 500 : 0));
			maxX = Math.max(maxX, x[i] + 300 + right);
			minY = Math.min(minY, y[i] - 300);
			maxY = Math.max(maxY, y[i] + 300);
		}
		for (int i = 0; i < n; i++) {
			x[i] -= (minX + maxX) / 2;
			y[i] -= (minY + maxY) / 2;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("e ").append(Math.max(2000, (int) (maxX - minX) + 400)).append(' ')
				.append(Math.max(2000, (int) (maxY - minY) + 400)).append('\n');
		sb.append("f _ ").append(FONT).append("\nc 0x000000\n");
		for (IBond b : mol.bonds()) {
			int i = b.getBegin().getIndex(), j = b.getEnd().getIndex();
			IBond.Stereo st = b.getStereo();
			if (st == IBond.Stereo.UP_INVERTED || st == IBond.Stereo.DOWN_INVERTED) {
				int t = i; i = j; j = t;
			}
			double len = Math.hypot(x[j] - x[i], y[j] - y[i]);
			if (len < 1) continue;
			double ux = (x[j] - x[i]) / len, uy = (y[j] - y[i]) / len, nx = -uy, ny = ux;
			double ti = label(mol.getAtom(i)) ? 250 : 0, tj = label(mol.getAtom(j)) ? 250 : 0;
			double x1 = x[i] + ux * ti, y1 = y[i] + uy * ti, x2 = x[j] - ux * tj, y2 = y[j] - uy * tj;
			if (st == IBond.Stereo.UP || st == IBond.Stereo.UP_INVERTED) {
				sb.append("pf 3 ").append(pt(x1, y1)).append(' ').append(pt(x2 + nx * 75, y2 + ny * 75)).append(' ')
						.append(pt(x2 - nx * 75, y2 - ny * 75)).append('\n');
			} else if (st == IBond.Stereo.DOWN || st == IBond.Stereo.DOWN_INVERTED) {
				for (int k = 1; k <= 7; k++) {
					double f = k / 7.0, cx = x1 + (x2 - x1) * f, cy = y1 + (y2 - y1) * f;
					line(sb, cx + nx * 75 * f, cy + ny * 75 * f, cx - nx * 75 * f, cy - ny * 75 * f, 0);
				}
			} else if (b.getOrder() == IBond.Order.TRIPLE) {
				for (int k = -1; k <= 1; k++) line(sb, x1 + nx * 120 * k, y1 + ny * 120 * k, x2 + nx * 120 * k, y2 + ny * 120 * k, 1);
			} else if (b.getOrder() == IBond.Order.DOUBLE || b.getOrder() == IBond.Order.UNSET && b.isAromatic()) {
				// the second line goes to the side of the ring (or of most neighbours), else both lie centred
				int side = 0;
				for (int e = 0; e < 2; e++) {
					IAtom a = b.getAtom(e);
					for (IBond nb : mol.getConnectedBondsList(a)) {
						if (nb == b || b.isInRing() && !nb.isInRing()) continue;
						int o = nb.getOther(a).getIndex();
						side += (int) Math.signum(ux * (y[o] - y[i]) - uy * (x[o] - x[i]));
					}
				}
				int bf = b.getOrder() == IBond.Order.DOUBLE ? 1 : 0;
				if (side == 0) {
					line(sb, x1 + nx * 75, y1 + ny * 75, x2 + nx * 75, y2 + ny * 75, 1);
					line(sb, x1 - nx * 75, y1 - ny * 75, x2 - nx * 75, y2 - ny * 75, bf);
				} else {
					double d = Math.signum(side) * 160, si = Math.max(ti, 150), sj = Math.max(tj, 150);
					line(sb, x1, y1, x2, y2, 1);
					line(sb, x[i] + ux * si + nx * d, y[i] + uy * si + ny * d, x[j] - ux * sj + nx * d, y[j] - uy * sj + ny * d, bf);
				}
			} else {
				line(sb, x1, y1, x2, y2, 1);
			}
		}
		for (int i = 0; i < n; i++) {
			if (tokens[i] == null) continue;
			sb.append("c ").append(colours[i]).append('\n');
			sb.append("t ").append(flags[i]).append(' ').append(pt(x[i], y[i])).append(' ').append(tokens[i]).append('\n');
			int h = hLeft[i];
			if (h > 0) {
				sb.append("t ").append(h > 1 ? "02 " : "0 ").append(pt(x[i] - 370 - (h > 1 ? 210 : 0), y[i]))
						.append(" H").append(h > 1 ? " " + h : "").append('\n');
			}
		}
		return sb.toString();
	}

	static boolean label(IAtom a) {
		return !"C".equals(a.getSymbol()) || a.getBondCount() == 0
				|| a.getFormalCharge() != null && a.getFormalCharge() != 0 || a.getMassNumber() != null;
	}

	static String colour(String sym) {
		switch (sym) {
			case "N": return "0x3050F8";
			case "O": return "0xE00000";
			case "S": return "0xB09000";
			case "P": return "0xFF8000";
			case "F": case "Cl": return "0x1F9F1F";
			case "Br": return "0xA62929";
			case "I": return "0x940094";
			default: return "0x000000";
		}
	}

	static void line(StringBuilder sb, double x1, double y1, double x2, double y2, int bond) {
		sb.append("l ").append(pt(x1, y1)).append(' ').append(pt(x2, y2)).append(' ').append(bond).append('\n');
	}

	static String pt(double x, double y) {
		return Math.round(x) + " " + Math.round(y);
	}
}
