/*
 * Builds a BusinessDictionary of table definitions read from the dictionary tables BL_DefTable,
 * BL_DefColumn, BL_DefJavaScriptRule, BL_DefSQLRule and BL_DefMasterDetail. createDictionaryFromDB
 * opens a kernel connection described by an XML classpath resource and stores it and the business
 * connection name in static fields. It then reads every definition twice: first through that
 * kernel connection, then through the named connection on DLSession. A table found in both reads
 * gets the second definition appended to the first. The helpers read those static fields, so they
 * rely on createDictionaryFromDB having set them, and that method is synchronized so two builds
 * cannot swap each other's connection mid-load.
 */
package org.norrodor.businesslayer.dictionary;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.norrodor.businesslayer.Record;
import org.norrodor.businesslayer.kernel.KernelSession;
import org.norrodor.businesslayer.kernel.impl.connection.KernelBusinessConnectionImplDefault;
import org.norrodor.businesslayer.kernel.impl.lock.KernelLockImplDB;
import org.norrodor.businesslayer.kernel.impl.persistence.KernelPersistenceImplSingleJDBC;
import org.norrodor.businesslayer.kernel.impl.sequence.KernelSequenceImplMemory;
import org.norrodor.businesslayer.kernel.services.persistence.KernelPersistence;
import org.norrodor.businesslayer.kernel.services.record.KernelFields;
import org.norrodor.businesslayer.kernel.services.record.businesslogic.BusinessLogic;
import org.norrodor.common.BeanUtil;
import org.norrodor.common.Convert;
import org.norrodor.common.StringUtil;
import org.norrodor.datalayer.DLConvert;
import org.norrodor.datalayer.DLSession;
import org.norrodor.datalayer.DataType;
import org.norrodor.datalayer.Engine;
import org.norrodor.datalayer.MetaType;
import org.norrodor.datalayer.Parameters;
import org.norrodor.datalayer.RecordSet;
import org.norrodor.datalayer.kernel.impl.connection.xml.KernelConnectionFactoryImplXML;
import org.norrodor.datalayer.kernel.services.connection.KernelConnection;
import org.norrodor.datalayer.kernel.services.connection.KernelConnectionFactory;
import org.w3c.dom.Document;

public class BusinessDictionaryFactory {
	/**
	 * Counter shared by every dictionary built in this JVM; it gives each compiled rule a distinct
	 * function name, starting at __BLValidate0.
	 */
	private static long count = 0;
	/**
	 * Set by createDictionaryFromDB and used by executeQuery for the local-dictionary reads.
	 */
	private static KernelConnection kernelConnection;
	/**
	 * Prefixed in parentheses to the SQL of the non-local reads in executeQuery.
	 */
	private static String _connectionName;

	public synchronized static BusinessDictionary createDictionaryFromDB(
			String connectionName) {
		// Must be assigned before getDefTables runs, because executeQuery reads it for the second
		// pass.
		_connectionName = connectionName;
		KernelConnectionFactory kernelConnectionFactory =
				createKernelConnectionFactoryImplXML(getElfDictionary());

		// Kept in a static field rather than a local so executeQuery can reach it from the nested
		// helper calls.
		kernelConnection = kernelConnectionFactory.getKernelConnection();
		
		BusinessDictionary dictionary = new BusinessDictionary();

		// Registers one business connection under the name DEFAULT; the default name set below
		// must match this name.
		dictionary
				.getDefKernelBusinessConnections()
				.addDefKernelBusinessConnection(
						new DefKernelBusinessConnection(
								"DEFAULT",
								KernelBusinessConnectionImplDefault.class
										.getName(), new HashMap()));

		dictionary.getDefKernelBusinessConnections().setDefaultConnectionName(
				"DEFAULT");

		// Runs every dictionary query, so it has to finish before the kernel connection is freed
		// below.
		dictionary.setDefTables(getDefTables());

		dictionary
				.getDefLock()
				.setFQCN(
						KernelLockImplDB.class.getName());

		dictionary
				.getDefSequence()
				.setFQCN(
						"org.norrodor.businesslayer.kernel.impl.sequence.KernelSequenceImplDB");

		// Released only after all local reads are done, since each of them goes through this
		// connection.
		kernelConnectionFactory.freeKernelConnection(kernelConnection);
		kernelConnectionFactory.close();

		return dictionary;
	}

	/**
	 * Touches none of the static fields and reads nothing from a database; it registers the
	 * DEFAULT connection, the DB lock and the in-memory sequence, and sets no table definitions.
	 */
	public static BusinessDictionary createDictionarySimple() {
		BusinessDictionary businessDictionary = new BusinessDictionary();

		businessDictionary
				.getDefKernelBusinessConnections()
				.addDefKernelBusinessConnection(
						new DefKernelBusinessConnection(
								"DEFAULT",
								KernelBusinessConnectionImplDefault.class
										.getName(), new HashMap()));

		businessDictionary
				.getDefKernelBusinessConnections()
				.setDefaultConnectionName(
						"DEFAULT");

		businessDictionary
				.getDefLock()
				.setFQCN(
						KernelLockImplDB.class.getName());

		businessDictionary
				.getDefSequence()
				.setFQCN(
						KernelSequenceImplMemory.class.getName());

		return businessDictionary;
	}

    /**
     * Uses the default connection name of the current DLSession connection as the business
     * connection to read from.
     */
    public static BusinessDictionary createDictionaryFromDB() {
		return createDictionaryFromDB(
				DLSession.getConnection().getDefaultConnectionName());
	}

	/**
	 * First pass reads the base definitions through the kernel connection; second pass reads the
	 * business connection's own definitions. A table defined in both ends up as a single DefTable:
	 * the first one, with the second passed to append.
	 */
	private static DefTables getDefTables() {
		DefTables defTables = new DefTables();

		/* Obtiene los diccionarios base */
		RecordSet rst = executeQuery(
				"SELECT * FROM BL_DefTable",
				new Parameters(), true);

		while (rst.next()) {
			DefTable defTable = getDefTable(rst, true);
			defTables.addDefTable(defTable);
		}

		rst.close();

		/* Obtiene los diccionarios de las conexiones de negocio */
		rst = executeQuery(
				"SELECT * FROM BL_DefTable",
				new Parameters(), false);

		while (rst.next()) {
			DefTable defTable = getDefTable(rst, false);
			if (defTables.containsKey(defTable.getTableName())) {
				DefTable previousDefTable =
						defTables.get(defTable.getTableName());
				previousDefTable.append(defTable);
			}
			else {
				defTables.addDefTable(defTable);
			}
		}

		rst.close();

		return defTables;
	}

	/**
	 * Copies the row's plain properties onto a new DefTable and loads its columns from the same
	 * source. It instantiates the business logic and persistence classes named in the row through
	 * their no-argument constructors. Any reflection failure becomes a RuntimeException naming the
	 * table.
	 */
	private static DefTable getDefTable(RecordSet rst, boolean localDictionary) {
		DefTable defTable = new DefTable();
		recordSetToBean(defTable, rst);

		defTable.setDefColumns(
				getDefColumns(defTable.getTableName(), localDictionary));

		// A null or whitespace-only record class name falls back to Record.
		if (defTable.getRecordFQCN() == null
				|| defTable.getRecordFQCN().trim().equals("")) {
			defTable.setRecordFQCN(
					Record.class.getName());
		}

		BusinessLogic businessLogic;
		if (defTable.getBusinessLogicFQCN() != null
				&& !defTable.getBusinessLogicFQCN().trim().equals("")) {
			try {
				businessLogic = (BusinessLogic)Class.forName(
						defTable.getBusinessLogicFQCN()).newInstance();
				defTable.setBusinessLogic(businessLogic);
			} catch (Exception ex) {
				throw new RuntimeException(
						"No ha sido posible obtener la lógica de negocio de la tabla "
								+ defTable.getTableName(), ex);
			}
		}
		else {
			// With no class named, a plain BusinessLogic is used, so every table ends up with a
			// business logic object.
			businessLogic = new BusinessLogic();
		}

		// Every table's business logic, whether loaded by reflection or created by default, gets
		// its own new KernelSession.
		businessLogic.setKernelSession(new KernelSession());

		defTable.setBusinessLogic(businessLogic);

		if (defTable.getPersistenceFQCN() != null
				&& !defTable.getPersistenceFQCN().trim().equals("")) {
			try {
				KernelPersistence kernelPersistence = (KernelPersistence)Class.forName(
						defTable.getPersistenceFQCN()).newInstance();
				defTable.setKernelPersistence(kernelPersistence);
			} catch (Exception ex) {
				throw new RuntimeException(
						"No ha sido posible obtener la clase de KernelPersistence de la tabla "
								+ defTable.getTableName(), ex);
			}
		}
		else {
			// The default persistence when the row names no class.
			defTable.setKernelPersistence(new KernelPersistenceImplSingleJDBC());
		}
		
		// The row holds these column names as a comma-separated string; it is split into this
		// list.
		ArrayList<String> sequencePartitionersColumns = new ArrayList<String>();
		
		StringUtil.getCollectionFromTrimString(
				sequencePartitionersColumns,
				rst.getString("SequencePartitionersColumns"),
				",");
		defTable.setSequencePartitionersColumns(sequencePartitionersColumns);
		
		// Columns were set above, which this needs: getJavaScriptRules turns each column into a
		// parameter of the compiled rule.
		defTable.setJavaScriptRules(
				getJavaScriptRules(defTable, localDictionary));
		defTable.setSQLRules(getSQLRules(defTable.getTableName(),
				localDictionary));
		defTable.setDefMasterDetails(getDefMasterDetails(
				defTable.getTableName(), localDictionary));

		return defTable;
	}

	/**
	 * Rows arrive ordered by ColumnIndex, and each index must equal its position in query order.
	 * For example, a row with index 2 that follows only index 0 is rejected, by the check in
	 * addDefColumn or by the one below.
	 */
	private static DefColumns getDefColumns(String tableName,
			boolean localDictionary) {
		DefColumns defColumns = new DefColumns();
		RecordSet rst = executeQuery(
				"SELECT * FROM BL_DefColumn WHERE TableName=? ORDER BY ColumnIndex",
				new Parameters(tableName, DataType.DT_STRING), localDictionary);

		while (rst.next()) {
			DefColumn defColumn = getDefColumn(rst);
			defColumns.addDefColumn(defColumn);
			if (defColumn.getColumnIndex() != defColumns.size() - 1) {
				throw new RuntimeException(
						"El índice de la columna no es correcto:"
								+ defColumn.getTableName() + "."
								+ defColumn.getColumnName());
			}
		}

		rst.close();

		return defColumns;
	}

	/**
	 * The row's integer codes for data type, required and force case are decoded into their types.
	 * These, and the pattern, are set by hand because recordSetToBean copies only primitive,
	 * String and Date properties.
	 */
	private static DefColumn getDefColumn(RecordSet rst) {
		DefColumn defColumn = new DefColumn();
		recordSetToBean(defColumn, rst);

		defColumn.setDataType(DataType.toDataTypeFromInt(rst
				.getInt("DataType")));
		defColumn.setRequired(Required.toRequiredFromInt(rst
				.getInt("Required")));
		defColumn.setForceCase(ForceCase.toForceCaseFromInt(rst
				.getInt("ForceCase")));

		// Bounds are read only for NATURAL and REAL metatypes; for other types they stay null.
		if (defColumn.getDataType().getMetaType() == MetaType.NATURAL
				|| defColumn.getDataType().getMetaType() == MetaType.REAL) {
			defColumn.setMaxValue((Number)DLConvert.getObjectFromLegacyObject(
					rst.getObject("MaxValue"), defColumn.getDataType()));

			defColumn.setMinValue((Number)DLConvert.getObjectFromLegacyObject(
					rst.getObject("MinValue"), defColumn.getDataType()));
		}

		// The pattern is compiled once here, so an invalid expression fails while the dictionary
		// loads, through Pattern.compile's exception.
		String pattern = rst.getString("Pattern");
		if (pattern != null) {
			defColumn.setPattern(Pattern.compile(pattern));
		}
		else {
			defColumn.setPattern(null);
		}

		List<String> dependColumns = new ArrayList<String>();
		StringUtil.getCollectionFromTrimString(
				dependColumns, rst.getString("DependColumns"), ",");
		defColumn.setDependColumns(dependColumns);

		return defColumn;
	}

	private static JavaScriptRules getJavaScriptRules(
			DefTable defTable, boolean localDictionary) {
		JavaScriptRules javaScriptRules = new JavaScriptRules();

		RecordSet rst = executeQuery(
				"SELECT * FROM BL_DefJavaScriptRule WHERE TableName=? Order by RuleIndex",
				new Parameters(defTable.getTableName(), DataType.DT_STRING),
				localDictionary);

		while (rst.next()) {
			javaScriptRules.addJavaScriptRule(getJavaScriptRule(defTable, rst));
		}
		rst.close();

		return javaScriptRules;
	}

	/**
	 * Wraps the stored rule body in a function built by the DLSession engine. The header declares
	 * the parameter fields first, then one parameter per column in column order, each typed from
	 * the column's data type. For example, columns ID and NAME give parameters fields, ID, NAME.
	 */
	private static JavaScriptRule getJavaScriptRule(DefTable defTable,
			RecordSet rst) {
		JavaScriptRule javaScriptRule = new JavaScriptRule();
		recordSetToBean(javaScriptRule, rst);
		javaScriptRule.setSeverity(Severity.toSeverityFromInt(rst
				.getInt("Severity")));

		// The post-increment makes the name unique across every rule compiled since class load.
		String functionName = "__BLValidate" + (count++);
		Engine engine = DLSession.getEngine();

		StringBuilder sb = new StringBuilder();

		// LinkedHashMap keeps insertion order, so the parameter order is fields first and then the
		// DefColumns iteration order.
		LinkedHashMap<String, Class> formalParameters = new LinkedHashMap<String, Class>();

		formalParameters.put("fields", KernelFields.class);

		Iterator it = defTable.getDefColumns().values().iterator();
		while (it.hasNext()) {
			DefColumn defColumn = (DefColumn)it.next();
			formalParameters.put(defColumn.getColumnName(), defColumn
					.getDataType().toJavaTypeFromDataType());
		}

		sb.append(engine.getFunctionHeader(functionName, formalParameters));
		sb.append("\n");
		sb.append(rst.getString("sourceCode"));
		sb.append("\n");
		sb.append(engine.getFunctionTail("validate"));

		String sourceCode = sb.toString();

		// A compile error is rethrown with the table, the rule index and the whole generated
		// source, so the failing line can be found.
		try {
			javaScriptRule.setFunction(engine.compile(sourceCode, functionName));
		} catch (Exception ex) {
			throw new RuntimeException("Falló al compilar la regla "
					+ defTable.getTableName() + "."
					+ javaScriptRule.getRuleIndex() + "\n" + sourceCode, ex);
		}

		return javaScriptRule;
	}

	/**
	 * Rules are loaded in RuleIndex order, and the same SQL-rule conversion is applied to each
	 * row.
	 */
	private static SQLRules getSQLRules(String tableName,
			boolean localDictionary) {
		SQLRules sqlRules = new SQLRules();

		RecordSet rst = executeQuery(
				"SELECT * FROM BL_DefSQLRule WHERE TableName=? Order By RuleIndex",
				new Parameters(tableName, DataType.DT_STRING), localDictionary);
		while (rst.next()) {
			sqlRules.addSQLRule(getSQLRule(rst));
		}
		rst.close();

		return sqlRules;
	}

	private static SQLRule getSQLRule(
			RecordSet rst) {
		SQLRule sqlRule =
				new SQLRule();
		recordSetToBean(sqlRule, rst);

		sqlRule.setSeverity(Severity
				.toSeverityFromInt(rst.getInt("Severity")));

		List<String> dependColumns = new ArrayList<String>();
		StringUtil.getCollectionFromTrimString(
				dependColumns, rst.getString("DependColumns"), ",");
		sqlRule.setDependColumns(dependColumns);

		return sqlRule;
	}

	/**
	 * Loads the links in which the given table is the master, converting each row with
	 * getDefMasterDetail.
	 */
	private static DefMasterDetails getDefMasterDetails(String tableName,
			boolean localDictionary) {
		DefMasterDetails defMasterDetails = new DefMasterDetails();

		RecordSet rst = executeQuery(
				"SELECT * FROM BL_DefMasterDetail WHERE TableNameMaster=?",
				new Parameters(tableName, DataType.DT_STRING), localDictionary);
		while (rst.next()) {
			defMasterDetails.addDefMasterDetail(getDefMasterDetail(rst));
		}
		rst.close();

		return defMasterDetails;
	}

	private static DefMasterDetail getDefMasterDetail(RecordSet rst) {
		DefMasterDetail defMasterDetail = new DefMasterDetail();
		recordSetToBean(defMasterDetail, rst);

		List<String> dependColumns = new ArrayList<String>();
		StringUtil.getCollectionFromTrimString(
				dependColumns, rst.getString("DependColumns"), ",");
		defMasterDetail.setDependColumns(dependColumns);

		return defMasterDetail;
	}

	/**
	 * Copies result columns onto bean properties by name. Only writable properties of a primitive,
	 * String or Date type whose name exists as a result column are touched. Booleans go through
	 * Convert.getBooleanFromObject and Strings through toString; other values are passed as
	 * returned.
	 */
	private static void recordSetToBean(Object bean, RecordSet rst) {
		Map beanProperties = BeanUtil
				.getBeanProperties(bean.getClass());
		Iterator it = beanProperties.values().iterator();
		while (it.hasNext()) {
			BeanUtil.BeanProperty beanProperty = (BeanUtil.BeanProperty)it.next();
			if (beanProperty.isWritable()
					&& (beanProperty.getType().isPrimitive()
							|| beanProperty.getType() == String.class || beanProperty
							.getType() == Date.class)
					&& rst.existsColumnName(beanProperty.getName())) {
				Object typedValue = rst.getObject(beanProperty.getName());
				// A null value leaves a primitive property at its current value and sets a String
				// or Date property to null.
				if (typedValue != null) {
					if (beanProperty.getType() == boolean.class) {
						typedValue = new Boolean(Convert
								.getBooleanFromObject(typedValue));
					}
					else if (beanProperty.getType() == String.class) {
						typedValue = typedValue.toString();
					}
					try {
						beanProperty.setValue(bean, typedValue);
					} catch (Exception ex) {
						// The message carries the bean class, property name and type, and the
						// value and its runtime class, for diagnosing type mismatches between the
						// table and the bean.
						throw new RuntimeException("Falló el asignar al bean '"
								+ bean.getClass().getName()
								+ "' la propiedad '" + beanProperty.getName()
								+ "' con tipo '" + beanProperty.getType()
								+ "' el valor '" + typedValue + "' con tipo '"
								+ typedValue.getClass().getName() + "'", ex);
					}
				}
				else if (beanProperty.getType() == String.class
						|| beanProperty.getType() == Date.class) {
					beanProperty.setValue(bean, null);
				}
			}

		}
	}

	/**
	 * Parses the stream into a DOM and gives its root element to the factory; setElementSource has
	 * to come before init. Checked parser exceptions are wrapped in a RuntimeException.
	 */
	private static KernelConnectionFactory createKernelConnectionFactoryImplXML(
			InputStream isXMLData) {

		try {
			KernelConnectionFactory kernelConnectionFactory = 
				new KernelConnectionFactoryImplXML();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
			javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(isXMLData);

			((KernelConnectionFactoryImplXML)kernelConnectionFactory)
					.setElementSource(doc.getDocumentElement());

			((KernelConnectionFactoryImplXML)kernelConnectionFactory).init();
			return kernelConnectionFactory;
		} catch (RuntimeException rex) {
			throw rex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Non-local reads prefix the connection name in parentheses and run on the DLSession
	 * connection, so a connection named SALES gives "(SALES)SELECT * FROM BL_DefTable". Local
	 * reads run on the kernel connection, and that result is passed to the DLSession connection's
	 * executeQuery to obtain a RecordSet.
	 */
	private static RecordSet executeQuery(
			String sql, Parameters parameters, boolean localDictionary) {
		if (!localDictionary) {
			return DLSession.getConnection().executeQuery(
					"(" + _connectionName + ")" + sql, parameters);
		}
		else {
			return DLSession.getConnection().executeQuery(
					kernelConnection.executeQuery(sql, parameters));
		}
	}
	
	/**
	 * Returns null when the resource is not found, because getResourceAsStream does.
	 */
	private static InputStream getElfDictionary() {
		try {
			// Resolves to org/norrodor/businesslayer/dictionary/elf.dic.
			String dicPath = BusinessDictionaryFactory.class.getPackage().getName().replace(".", "/") + "/elf.dic";
			
			ClassLoader cl = BusinessDictionaryFactory.class.getClassLoader();
			
			InputStream is;
			
			// A class loaded by the bootstrap loader has a null class loader, so the system loader
			// is used instead.
			if (cl == null) {
				is = ClassLoader.getSystemResourceAsStream(dicPath);
			}
			else {
				is = cl.getResourceAsStream(
						dicPath);
			}				
	
			return is;
		} catch (RuntimeException rex) {
			throw rex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
