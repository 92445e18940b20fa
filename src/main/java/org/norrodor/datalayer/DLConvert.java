package org.norrodor.datalayer;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Date;

/**
 * Conversiones entre las representaciones de los valores y la clase de cada DataType, y su texto
 * ISO, que no depende del locale. Las fechas usan la zona horaria por defecto, como DLDate.
 */
public class DLConvert {
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd");
	private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

	private DLConvert() {
	}

	/**
	 * Convierte value a la clase de dataType. null sigue siendo null.
	 */
	public static Object getObjectFromLegacyObject(Object value, DataType dataType) {
		if (value == null)
			return null;

		// Un String se interpreta como texto ISO, salvo en DT_STRING y DT_CLOB.
		if (value instanceof String && dataType != DataType.DT_STRING && dataType != DataType.DT_CLOB)
			return getObjectFromISOString((String) value, dataType);

		switch (dataType) {
		case DT_STRING:
			return toISOText(value);
		case DT_INT:
		case DT_LONG:
		case DT_FLOAT:
		case DT_DOUBLE:
		case DT_BIGDECIMAL:
			if (value instanceof Boolean)
				return toNumber(((Boolean) value) ? 1 : 0, dataType);
			if (value instanceof Number)
				return toNumber((Number) value, dataType);
			break;
		case DT_BOOLEAN:
			if (value instanceof Boolean)
				return value;
			if (value instanceof BigDecimal)
				return ((BigDecimal) value).signum() != 0;
			if (value instanceof Number)
				return ((Number) value).doubleValue() != 0;
			break;
		case DT_DATE:
			if (value instanceof DLDate)
				return value;
			if (value instanceof Date)
				return new DLDate((Date) value);
			break;
		case DT_DATETIME:
			if (value instanceof DLDateTime)
				return value;
			if (value instanceof Date)
				return new DLDateTime((Date) value);
			break;
		case DT_BLOB:
			if (value instanceof Blob)
				return value;
			if (value instanceof byte[])
				return new Blob((byte[]) value);
			break;
		case DT_CLOB:
			if (value instanceof Clob)
				return value;
			if (value instanceof String)
				return new Clob((String) value);
			break;
		}

		throw conversionError(value, dataType, null);
	}

	/**
	 * Texto ISO del valor, una vez convertido a dataType. null da null.
	 */
	public static String getISOStringFromObject(Object value, DataType dataType) {
		Object object = getObjectFromLegacyObject(value, dataType);
		if (object == null)
			return null;
		return toISOText(object);
	}

	/**
	 * Inversa de getISOStringFromObject. Un texto en blanco da null, salvo en DT_STRING y DT_CLOB.
	 */
	public static Object getObjectFromISOString(String text, DataType dataType) {
		if (text == null)
			return null;
		if (dataType == DataType.DT_STRING)
			return text;
		if (dataType == DataType.DT_CLOB)
			return new Clob(text);

		String trimmed = text.trim();
		if (trimmed.isEmpty())
			return null;

		try {
			switch (dataType) {
			case DT_INT:
				return Integer.valueOf(trimmed);
			case DT_LONG:
				return Long.valueOf(trimmed);
			case DT_FLOAT:
				return Float.valueOf(trimmed);
			case DT_DOUBLE:
				return Double.valueOf(trimmed);
			case DT_BIGDECIMAL:
				return new BigDecimal(trimmed);
			case DT_BOOLEAN:
				if (trimmed.equalsIgnoreCase("true") || trimmed.equals("1"))
					return Boolean.TRUE;
				if (trimmed.equalsIgnoreCase("false") || trimmed.equals("0"))
					return Boolean.FALSE;
				break;
			case DT_DATE:
				return new DLDate(toDate(LocalDate.parse(trimmed, DATE_FORMAT).atStartOfDay()));
			case DT_DATETIME:
				return new DLDateTime(toDate(LocalDateTime.parse(trimmed, DATETIME_FORMAT)));
			case DT_BLOB:
				return new Blob(Base64.getDecoder().decode(trimmed));
			default:
				break;
			}
		} catch (IllegalArgumentException | DateTimeParseException ex) {
			// Números, fechas o Base64 mal formados
			throw conversionError(text, dataType, ex);
		}
		throw conversionError(text, dataType, null);
	}

	/**
	 * Texto para los mensajes al usuario: "" para null y el texto ISO en los demás casos.
	 */
	public static String getUserStringFromObject(Object value, DataType dataType) {
		String text = getISOStringFromObject(value, dataType);
		return text == null ? "" : text;
	}

	private static Object toNumber(Number number, DataType dataType) {
		switch (dataType) {
		case DT_INT:
			return number.intValue();
		case DT_LONG:
			return number.longValue();
		case DT_FLOAT:
			return number.floatValue();
		case DT_DOUBLE:
			// Un Float pasa por su texto para no arrastrar decimales binarios (0.1f -> 0.1).
			if (number instanceof Float)
				return Double.valueOf(number.toString());
			return number.doubleValue();
		default:
			if (number instanceof BigDecimal)
				return number;
			try {
				return new BigDecimal(number.toString());
			} catch (NumberFormatException ex) {
				// NaN e Infinity
				throw conversionError(number, dataType, ex);
			}
		}
	}

	private static RuntimeException conversionError(Object value, DataType dataType, Throwable cause) {
		return new RuntimeException("No es posible convertir el valor '" + value + "' de la clase "
				+ value.getClass().getName() + " al tipo " + dataType, cause);
	}

	// Texto ISO de un valor según su propia clase.
	private static String toISOText(Object value) {
		if (value instanceof String)
			return (String) value;
		if (value instanceof Clob)
			return ((Clob) value).getText();
		if (value instanceof Blob)
			return Base64.getEncoder().encodeToString(((Blob) value).getBytes());
		if (value instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) value);
		if (value instanceof Float || value instanceof Double)
			return toPlainText(value.toString());
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		if (value instanceof DLDate || value instanceof java.sql.Date)
			return toLocalDateTime((Date) value).format(DATE_FORMAT);
		if (value instanceof Date)
			return toLocalDateTime((Date) value).format(DATETIME_FORMAT);
		// Enteros, Boolean y el resto: su toString no depende del locale.
		return value.toString();
	}

	// Quita el exponente del texto más corto de un Float o Double: "1.0E10" -> "10000000000".
	private static String toPlainText(String text) {
		if (text.indexOf('E') < 0)
			return text;
		return new BigDecimal(text).stripTrailingZeros().toPlainString();
	}

	private static Date toDate(LocalDateTime localDateTime) {
		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	// java.sql.Date no admite toInstant(), así que se pasa por los milisegundos.
	private static LocalDateTime toLocalDateTime(Date date) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
	}
}
