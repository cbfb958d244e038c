package com.norrirex.jdbc.cognos;

import java.io.InputStream;
import java.io.StringWriter;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds report specs for queries on catalog tables: one query on the model, with one data item
 * per selected column, from the template resource.
 */
class CognosReportBuilder {

	static final String COG_QUERY_TEMPLATE = "cognos-query-template.xml";

	private final Document doc;
	private final Element selection;

	CognosReportBuilder(String modelPath) throws SQLException {
		try (InputStream is = CognosReportBuilder.class.getClassLoader().getResourceAsStream(COG_QUERY_TEMPLATE)) {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (Exception e) {
			throw new SQLException(String.format("Failed to read report template '%s'.", COG_QUERY_TEMPLATE), e);
		}
		doc.getElementsByTagName("modelPath").item(0).setTextContent(modelPath);
		selection = (Element) doc.getElementsByTagName("selection").item(0);
	}

	/**
	 * Adds a data item: its name is the result column's name, its expression what the column reads.
	 */
	CognosReportBuilder addDataItem(String name, String expression) {
		Element dataItem = doc.createElement("dataItem");
		dataItem.setAttribute("name", name);
		Element expr = doc.createElement("expression");
		expr.setTextContent(expression);
		dataItem.appendChild(expr);
		selection.appendChild(dataItem);
		return this;
	}

	/**
	 * The report spec as text.
	 */
	String build() throws SQLException {
		try {
			StringWriter out = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new SQLException("Failed to build report spec.", e);
		}
	}
}
