/*
 * Keeps a configuration as a W3C DOM document, built empty or parsed from a reader or a file path,
 * and reads and writes string attributes on elements addressed by slash-separated paths. A path is
 * split into element names: the first name only names a new root when the document has none, and
 * each later name is matched against the child elements one level down. put creates any missing
 * tail of the path, while the getters fall back to a caller default. Colors are stored as an "rgb"
 * attribute holding three space-separated integers, and sizes as a "size" attribute. The tree is
 * written either by a hand-built tab-indented writer or through a JAXP Transformer to a file or a
 * string.
 */
package net.brileria.mobiledesk;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MXMLConfigurationFile {

	private static final String CLOSE = ">";
	
	private static final boolean DEBUG = false;
	
	private static final String OPEN = "<";

	private static final String RGB = "rgb";

	private static final String SIZE = "size";

	// --------------------------------------------------------------------------------

	private MXMLConfigurationFile backup;

	/**
	 * Cursor moved only by setPath through setNode; the getters and put never read it, since they
	 * walk from the root via getNode.
	 */
	private Node currentNode;

	private Document prefs;

	// --------------------------------------------------------------------------------

	public MXMLConfigurationFile() {
		// If the builder can't be created the exception is swallowed and prefs stays null, so get
		// then returns its default and getXmlString returns "".
		try {
			prefs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
		} catch (Exception e) {
		}
	}

	public MXMLConfigurationFile(Reader reader) throws IOException {
		try {
			prefs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(reader));
		} catch (Exception e) {
			MGlobal.writeLogAlways("Errore parse " + reader + ". " + Log.getStackTraceString(e));
			// The parse failure's details go only to the log; the thrown IOException carries no
			// message or cause.
			throw new IOException();
		}
	}

	// --------------------------------------------------------------------------------

	public MXMLConfigurationFile(String path) throws IOException {
		try {
			prefs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(path));
		} catch (Exception e) {
			MGlobal.writeLogAlways("Errore parse " + path + ". " + Log.getStackTraceString(e));
			throw new IOException();
		}
	}

	// --------------------------------------------------------------------------------

	public static String colorToString(MColor color) {
		// A null color becomes the text "null", which stringToColor rejects, so getColor with a
		// null default returns null when the attribute is missing.
		if (color == null) {
			return "null";
		}
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();

		return Integer.toString(r) + " " + Integer.toString(g) + " "
				+ Integer.toString(b);
	}

	/**
	 * Builds a chain of new elements from elements[i] to the end, each nested in the previous one,
	 * and returns the deepest; for "a/b/c" with i=1 under root, it appends b and then c inside b
	 * and returns c.
	 */
	private Node createElement(Node node, String[] elements, int i) {
		Node ret = null;
		for (int j = i; j < elements.length; j++) {
			ret = prefs.createElement(elements[j]);
			node.appendChild(ret);
			node = ret;
		}
		return ret;
	}

	/**
	 * Looks only at direct element children; the loop doesn't stop at a match, so with several
	 * same-named children the last one is returned, and null if there is none.
	 */
	private Node getChildNode(Node currentNode, String element) {
		NodeList nList = currentNode.getChildNodes();
		Node node = null;
		for (int i = 0; i < nList.getLength(); i++) {
			Node n = nList.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				if (e.getTagName().equals(element)) {
					node = n;
				}
			}
		}
		return node;
	}

	/**
	 * StringTokenizer drops empty tokens, so "/a//b/" gives ["a","b"] and a leading slash has no
	 * effect.
	 */
	private String[] getPath(String path) {
		StringTokenizer st = new StringTokenizer(path, "/");
		ArrayList<String> arr = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			String p = st.nextToken();
			arr.add(p);
		}
		String[] ret = (String[]) arr.toArray(new String[0]);
		return ret;
	}

	private String[] getPath2(String path) {
		ArrayList<String> arr = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			switch (c) {
			case '/':
				arr.add(sb.toString());
				sb = new StringBuffer();
				break;
			default:
				if (c != '/') {
					sb.append(c);
				} else {
					i = path.length();
				}
				break;
			}
		}
		// Inserisco l'elemento solo se esiste qualcosa
		if (sb.length() >= 1) {
			arr.add(sb.toString());
		}
		String[] ret = (String[]) arr.toArray(new String[0]);
		return ret;
	}

	/**
	 * Recursive, one path element per call: ".." moves to the parent, "." stays, and any other
	 * name moves to that child; an unmatched name leaves currentNode null.
	 */
	private void setNode(String[] path, int index) {
		if (index >= path.length) {
			return;
		}
		if (path[index].equals("/")) {
			currentNode = prefs.getDocumentElement();
			setNode(path, index + 1);
		} else if (path[index].equals("..")) {
			currentNode = currentNode.getParentNode();
			setNode(path, index + 1);
		} else if (path[index].equals(".")) {
			setNode(path, index + 1);
		} else {
			currentNode = getChildNode(currentNode, path[index]);
			setNode(path, index + 1);
		}
	}

	/**
	 * Splits on whitespace and ignores any tokens after the third. A missing token, a non-number
	 * or a value outside 0..255 are all rethrown as one RuntimeException naming the input, so "10
	 * 20 300" gives "Color format exception (10 20 300)".
	 */
	public static MColor stringToColor(String color) {
		StringTokenizer st = new StringTokenizer(color);
		int r, g, b;
		try {
			r = Integer.parseInt(st.nextToken());
			if (r < 0 || r > 255) {
				throw new RuntimeException("Red value out of range");
			}
			g = Integer.parseInt(st.nextToken());
			if (g < 0 || g > 255) {
				throw new RuntimeException("Green value out of range");
			}
			b = Integer.parseInt(st.nextToken());
			if (b < 0 || b > 255) {
				throw new RuntimeException("Blue value out of range");
			}
		} catch (Exception e) {
			throw new RuntimeException("Color format exception (" + color + ")");
		}
		return new MColor(r, g, b);
	}

	/**
	 * Self-closes the tag only when the element has attributes and no children; the returned flag
	 * tells visit to skip the children and the closing tag. An element without attributes always
	 * gets a plain opening tag, even if empty.
	 */
	private boolean writeElement(Element e, Writer wr) throws IOException {
		boolean ret = e.hasAttributes() && !e.hasChildNodes();
		if (e.hasAttributes()) {
			String s = OPEN + e.getTagName();
			wr.write(s);
			// Scrive tutti gli attributi dell'elemento
			NamedNodeMap nn = e.getAttributes();
			int n = nn.getLength();
			for (int i = 0; i < n; i++) {
				Attr a = (Attr) nn.item(i);
				String str = getAttrString(a.getName(), a.getValue());
				wr.write(" " + str);
			}
			wr.write((ret ? " /" : "") + CLOSE);
			wr.write(MGlobal.lineSeparator);
		} else {
			String s = OPEN + e.getTagName() + CLOSE;
			wr.write(s);
			wr.write(MGlobal.lineSeparator);
		}
		return ret;
	}

	// --------------------------------------------------------------------------------

	/**
	 * @return il valore se esistente altrimenti la stringa _default_
	 */
	public String get(String node, String attribute, String _default) {
		return get(node, attribute, _default, true);
	}

	/**
	 * Falls back to _default when prefs is null, when the path isn't found, when the node isn't an
	 * element, or when the attribute is absent; verbose only controls the log line. getNode is
	 * called with create false, so reading never changes the tree.
	 */
	public String get(String node, String attribute, String _default,
			boolean verbose) {
		String ret = _default;
		if (prefs != null) {
			// Ricavo il nodo alla fine del percorso
			Node n = getNode(node, false);
			if (n != null) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) n;
					Attr a = e.getAttributeNode(attribute);
					if (a != null) {
						ret = a.getValue();
					} else {
						if (verbose) {
							MGlobal.writeLog("Colore non trovato: " + node
									+ " => restituzione default");
						}
					}
				} else {
					if (verbose) {
						MGlobal.writeLog("Colore non trovato: " + node
								+ " => restituzione default");
					}
				}
			} else {
				if (verbose) {
					MGlobal.writeLog("Colore non trovato: " + node
							+ " => restituzione default");
				}
			}
		}
		return ret;
	}

	/**
	 * Formats one attribute for writeElement, e.g. ("rgb","1 2 3") gives rgb="1 2 3".
	 */
	public String getAttrString(String name, String value) {
		return name + "=" + "\"" + value + "\"";
	}

	// --------------------------------------------------------------------------------

	// --------------------------------------------------------------------------------

	/**
	 * 
	 * @param d -
	 *            valore di default utilizzato se:
	 *            - MXMLConfigurationFile vuoto (nessun colore inserito in
	 *            precedenza)
	 *            - colore non esistente.
	 */
	public MColor getColor(String node, MColor d) {
		return getColor(node, d, true);
	}

	/**
	 * The default is turned into text so that get can hand it back unchanged. If either the stored
	 * value or the default can't be parsed, d is returned: a stored "12 34" lacks a third token
	 * and yields d.
	 */
	public MColor getColor(String node, MColor d, boolean verbose) {
		// Bisogna trasformare d in stringa
		String strD = colorToString(d);
		String str = get(node, RGB, strD, verbose);
		MColor ret = d;
		try {
			ret = stringToColor(str);
		} catch (RuntimeException e) {
			MGlobal.writeLog("Colore default non valido: " + node + " " + d);
		}
		return ret;
	}

	// --------------------------------------------------------------------------------

	public Node getNode(String path, boolean create) {
		Node ret = null;
		String[] elements = getPath(path);
		Element root = prefs.getDocumentElement();
		if (root == null) {
			if (create) {
				root = (Element) prefs.appendChild(prefs
						.createElement(elements[0]));
			} else {
				return null;
			}
		}
		Node n = root;
		// Scorro a partire
		for (int i = 1; i < elements.length; i++) {
			ret = getChildNode(n, elements[i]);
			if (ret != null) {
				n = ret;
			} else {
				if (create) {
					n = createElement(n, elements, i);
				} else {
					n = null;
				}
				// When creating, createElement has already built every remaining segment, so the
				// loop ends here; without create the lookup result is null.
				break;
			}
		}
		return n;
	}

	// --------------------------------------------------------------------------------

	public int getSize(String node, int d) {
		String strD = Integer.toString(d);
		String str = get(node, SIZE, strD);
		int ret = d;
		try {
			ret = Integer.parseInt(str);
		} catch (RuntimeException e) {
			// ret still holds d here, so the log shows the default.
			MGlobal.writeLog("Size default non valida: " + node + " " + ret);
		}
		return ret;
	}

	/**
	 * Effettua il lavoro di salvataggio
	 */
	public String getXmlString(boolean omitXmlDeclaration) {
		if (prefs != null) {
			return saveToString(omitXmlDeclaration);
		} else {
			return "";
		}
	}

	// --------------------------------------------------------------------------------

	public boolean isColorExisting(String node) {
		// Passes a null default so that a missing rgb attribute can be told apart from a present
		// one; logging is off.
		return get(node, RGB, null, false) != null;
	}

	// --------------------------------------------------------------------------------

	public void put(String node, String name, String value) {
		// Creates the whole path as needed, including the root, named by the first segment, when
		// the document is empty.
		Node n = getNode(node, true);
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element) n;
			e.setAttribute(name, value);
		}
	}

	public void putColor(String node, MColor color) {
		String strColor = colorToString(color);
		put(node, RGB, strColor);
	}

	/**
	 * Writes through visit, so the output has no XML declaration and only elements and attributes,
	 * with no text nodes; the writer is closed even when visit throws.
	 */
	public void save(String file) throws IOException {
		try {
			Writer wr = new FileWriter(file);
			try {
				Element e = prefs.getDocumentElement();
				visit(e, 0, wr);
			} finally {
				wr.close();
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Serializes with the Transformer's default output settings; any failure becomes an
	 * IOException without a cause.
	 */
	public void save2(String file) throws IOException {
		try {
			Transformer transFormer = TransformerFactory.newInstance()
					.newTransformer();
			DOMSource source = new DOMSource(prefs);
			StreamResult result = new StreamResult(file);
			transFormer.transform(source, result);
		} catch (Exception e) {
			throw new IOException();
		}
	}

	/**
	 * Errors are only logged, so an empty result can mean either an empty document or a failed
	 * transform.
	 */
	public String saveToString(boolean omitXmlDeclaration) {
		String ret = "";
		try {

			Transformer transFormer = TransformerFactory.newInstance()
					.newTransformer();
			if (omitXmlDeclaration) {
				transFormer.setOutputProperty(
						OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			DOMSource source = new DOMSource(prefs);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			transFormer.transform(source, result);
			ret = sw.getBuffer().toString();
		} catch (Exception e) {
			MGlobal.writeLogAlways(e);
		}
		return ret;
	}

	// --------------------------------------------------------------------------------

	public void setPath(String s) {
		setNode(getPath(s), 0);
	}

	// --------------------------------------------------------------------------------

	public void visit(Node n, int indentation, Writer wr) throws IOException {
		boolean simpleNode = false;
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element) n;
			try {
				if (indentation > 0) {
					StringBuffer sbTab = new StringBuffer();
					int i;
					for (i = 0; i < indentation; i++) {
						sbTab.append('\t');
					}
					wr.write(sbTab.toString());
				}
				simpleNode = writeElement(e, wr);
			} catch (IOException ee) {
				throw ee;
			}
		}
		if (!simpleNode) {
			NodeList nl = n.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node nn = nl.item(i);
				if (nn.getNodeType() == Node.ELEMENT_NODE) {
					visit(nn, indentation + 1, wr);
				}
			}

			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				try {
					if (indentation > 0) {
						StringBuffer sbTab = new StringBuffer();
						int i;
						for (i = 0; i < indentation; i++) {
							sbTab.append('\t');
						}
						wr.write(sbTab.toString());
					}
                    String sss = "</"+e.getTagName()+">";
					wr.write(sss);
					wr.write(MGlobal.lineSeparator);
				} catch (IOException ee) {
					throw ee;
				}
			}
		}
	}
}
