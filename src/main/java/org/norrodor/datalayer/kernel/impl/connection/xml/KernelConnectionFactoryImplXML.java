package org.norrodor.datalayer.kernel.impl.connection.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.kernel.impl.connection.KernelPageableRecordSetImplRawData;
import org.norrodor.datalayer.kernel.services.connection.KernelConnection;
import org.norrodor.datalayer.kernel.services.connection.KernelConnectionFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Conexiones de solo lectura sobre las tablas de un elemento XML:
 * <pre>
 * &lt;table name="T"&gt;
 *   &lt;column name="Code" dataType="DT_INT"/&gt;
 *   &lt;row Code="1"/&gt;
 * &lt;/table&gt;
 * </pre>
 * Cada atributo de una fila es el texto ISO del valor de su columna; sin atributo el valor es null.
 */
public class KernelConnectionFactoryImplXML implements KernelConnectionFactory {
	private Element _elementSource;
	private Map<String, KernelPageableRecordSetImplRawData> _tables;

	public void setElementSource(Element elementSource) {
		_elementSource = elementSource;
	}

	/**
	 * Lee las tablas del elemento; los valores quedan convertidos al tipo de su columna.
	 */
	public void init() {
		if (_elementSource == null) {
			throw new RuntimeException("No se ha asignado el elemento XML con los datos");
		}
		_tables = new LinkedHashMap<String, KernelPageableRecordSetImplRawData>();
		NodeList tableNodes = _elementSource.getElementsByTagName("table");
		for (int i = 0; i < tableNodes.getLength(); i++) {
			Element tableElement = (Element) tableNodes.item(i);
			KernelPageableRecordSetImplRawData table = new KernelPageableRecordSetImplRawData();
			NodeList columnNodes = tableElement.getElementsByTagName("column");
			for (int j = 0; j < columnNodes.getLength(); j++) {
				Element columnElement = (Element) columnNodes.item(j);
				table.addColumn(columnElement.getAttribute("name"), DataType.valueOf(columnElement.getAttribute("dataType")));
			}
			NodeList rowNodes = tableElement.getElementsByTagName("row");
			for (int j = 0; j < rowNodes.getLength(); j++) {
				Element rowElement = (Element) rowNodes.item(j);
				List<Object> row = new ArrayList<Object>();
				for (int k = 0; k < table.getColumnCount(); k++) {
					String columnName = table.getColumnName(k);
					row.add(rowElement.hasAttribute(columnName) ? DLConvert.getObjectFromISOString(rowElement.getAttribute(columnName), table.getDataType(k)) : null);
				}
				table.addRow(row);
			}
			_tables.put(tableElement.getAttribute("name"), table);
		}
	}

	public KernelConnection getKernelConnection() {
		if (_tables == null) {
			throw new RuntimeException("La factoría XML no ha sido inicializada");
		}
		return new KernelConnectionImplXML(_tables);
	}

	public void freeKernelConnection(KernelConnection kernelConnection) {
	}

	public void close() {
	}
}
