// Stand-in for the Cognos server and the SDK calls that reach it (neither can be had): a session on a
// content store folder, named by a dispatcher URL file:<folder>. Logon accepts any user. A search path
// names a file by its [@name='..'] parts: /content/package[@name='P'] is P.xml (a package XML) or
// P.json (a module JSON), whose modification time is the file's; the folder P beside it holds report
// folders of stored reports (F/R.xml, each a report spec); the *.csv files at the top hold the data.
package com.cognos.developer.schemas.bibus._3;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ContentStore {
	private static final Pattern NAME = Pattern.compile("@name='([^']*)'");

	private final File root;

	public ContentStore(URL dispatcher, String namespace, String uid, String pwd, String passport) throws Exception {
		root = new File(dispatcher.toURI());
		if (!root.isDirectory()) {
			throw new IOException(String.format("No content store at '%s'.", dispatcher));
		}
	}

	private File file(String searchPath, String ext) {
		File f = root;
		for (Matcher m = NAME.matcher(searchPath); m.find();) {
			f = new File(f, m.group(1));
		}
		return new File(f.getPath() + ext);
	}

	private static <T extends BaseClass> T describe(T bc, String searchPath, File f) {
		bc.setSearchPath(new StringProp(searchPath));
		bc.setDefaultName(new StringProp(f.getName().replaceFirst("\\.[^.]*$", "")));
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(f.lastModified());
		bc.setModificationTime(new DateTimeProp(c));
		return bc;
	}

	/**
	 * The package or module at the search path, or null.
	 */
	public BaseClass query(String searchPath) {
		File xml = file(searchPath, ".xml");
		File json = file(searchPath, ".json");
		return xml.isFile() ? describe(new _package(), searchPath, xml)
				: json.isFile() ? describe(new Module(), searchPath, json) : null;
	}

	/**
	 * The package XML or module JSON text.
	 */
	public String getSpecification(String searchPath) throws IOException {
		File f = file(searchPath, ".xml");
		return Files.readString((f.isFile() ? f : file(searchPath, ".json")).toPath());
	}

	public Model getModel(String packagePath) {
		Model m = new Model();
		m.setSearchPath(new StringProp(packagePath + "/model[@name='model']"));
		return m;
	}

	/**
	 * The stored reports beside a package, by folder name.
	 */
	public TreeMap<String, List<BaseReport>> getReports(String packagePath) {
		TreeMap<String, List<BaseReport>> fld2Rpts = new TreeMap<String, List<BaseReport>>();
		File[] folders = file(packagePath, "").listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders) {
			List<BaseReport> rpts = new ArrayList<BaseReport>();
			File[] files = folder.listFiles((d, n) -> n.endsWith(".xml"));
			Arrays.sort(files);
			for (File f : files) {
				String name = f.getName().substring(0, f.getName().length() - 4);
				rpts.add(describe(new Report(), String.format("%s/folder[@name='%s']/report[@name='%s']", packagePath,
						folder.getName(), name), f));
			}
			fld2Rpts.put(folder.getName(), rpts);
		}
		return fld2Rpts;
	}

	/**
	 * Runs the stored report, else the report spec: each data item gives the data column whose header
	 * is its expression, or its literal value (a number or a quoted string) on every row. The output
	 * is the XML dataset, or CSV as the arguments say. maxRows -1 means all rows.
	 */
	public InputStream run(BaseReport report, String spec, String format, int maxRows, char delimiter,
			String terminator, char qualifier, String encoding) throws Exception {
		if (report != null) {
			spec = Files.readString(file(report.getSearchPath().getValue(), ".xml").toPath());
		}
		Map<String, List<String>> data = readData();
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(spec))).getElementsByTagName("dataItem");
		List<String> names = new ArrayList<String>();
		List<Object> cols = new ArrayList<Object>();
		int rows = -1;
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String expr = item.getElementsByTagName("expression").item(0).getTextContent().trim();
			Object col = expr.matches("-?\\d+(\\.\\d+)?") ? expr
					: expr.matches("'.*'") ? expr.substring(1, expr.length() - 1).replace("''", "'") : data.get(expr);
			if (col == null) {
				throw new IOException(String.format("Unknown expression '%s' in data item '%s'.", expr,
						item.getAttribute("name")));
			}
			rows = col instanceof List ? Math.max(rows, ((List<?>) col).size()) : rows;
			names.add(item.getAttribute("name"));
			cols.add(col);
		}
		rows = Math.min(rows < 0 ? 1 : rows, maxRows < 0 ? Integer.MAX_VALUE : maxRows);
		String[][] table = new String[rows][cols.size()];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols.size(); c++) {
				Object col = cols.get(c);
				table[r][c] = col instanceof String ? (String) col
						: r < ((List<?>) col).size() ? (String) ((List<?>) col).get(r) : "";
			}
		}
		if ("CSV".equalsIgnoreCase(format)) {
			StringWriter out = new StringWriter();
			try (CSVPrinter p = new CSVPrinter(out, CSVFormat.DEFAULT.builder().setDelimiter(delimiter)
					.setQuote(qualifier).setRecordSeparator(terminator).build())) {
				p.printRecord(names);
				p.printRecords((Object[]) table);
			}
			return new ByteArrayInputStream(out.toString().getBytes(encoding));
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dataset><metadata>");
		for (int c = 0; c < names.size(); c++) {
			sb.append("<item name=\"").append(escape(names.get(c))).append('"').append(itemType(table, c)).append("/>");
		}
		sb.append("</metadata><data>");
		for (String[] row : table) {
			sb.append("<row>");
			for (String v : row) {
				sb.append("<value>").append(escape(v)).append("</value>");
			}
			sb.append("</row>");
		}
		sb.append("</data></dataset>");
		return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The columns of every data CSV, by header cell.
	 */
	private Map<String, List<String>> readData() throws IOException {
		Map<String, List<String>> data = new HashMap<String, List<String>>();
		File[] files = root.listFiles((d, n) -> n.endsWith(".csv"));
		Arrays.sort(files);
		for (File f : files) {
			try (Reader in = new FileReader(f, StandardCharsets.UTF_8)) {
				List<CSVRecord> recs = CSVFormat.DEFAULT.parse(in).getRecords();
				for (int c = 0; !recs.isEmpty() && c < recs.get(0).size(); c++) {
					List<String> col = new ArrayList<String>();
					for (CSVRecord rec : recs.subList(1, recs.size())) {
						col.add(c < rec.size() ? rec.get(c) : "");
					}
					data.putIfAbsent(recs.get(0).get(c), col);
				}
			}
		}
		return data;
	}

	/**
	 * xs:int when every value is an integer, xs:decimal when every value is a number, else xs:string.
	 */
	private static String itemType(String[][] table, int c) {
		boolean ints = true, nums = true;
		int len = 1, intDigits = 1, scale = 0;
		for (String[] row : table) {
			String v = row[c];
			if (v.isEmpty()) {
				continue;
			}
			len = Math.max(len, v.length());
			ints &= v.matches("-?\\d{1,9}");
			nums &= v.matches("-?\\d+(\\.\\d+)?");
			if (nums) {
				int dot = v.indexOf('.');
				intDigits = Math.max(intDigits, (dot < 0 ? v.length() : dot) - (v.startsWith("-") ? 1 : 0));
				scale = Math.max(scale, dot < 0 ? 0 : v.length() - dot - 1);
			}
		}
		return ints ? " type=\"xs:int\""
				: nums ? String.format(" type=\"xs:decimal\" precision=\"%d\" scale=\"%d\"", intDigits + scale, scale)
						: String.format(" type=\"xs:string\" length=\"%d\"", len);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
