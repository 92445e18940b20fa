/*
 * Checks DLConvert's conversions between ISO text, legacy Java objects and each DataType's Java
 * value.
 */
package org.norrodor.datalayer;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class DLConvertTest {

	/**
	 * Parsing must yield exactly the Java class that the DataType maps to, and printing that value
	 * must give back the original text unchanged.
	 */
	private static void roundTrip(String text, DataType dataType) {
		Object value = DLConvert.getObjectFromISOString(text, dataType);
		assertEquals(dataType.toJavaTypeFromDataType(), value.getClass());
		assertEquals(text, DLConvert.getISOStringFromObject(value, dataType));
	}

	@Test
	void isoRoundTrips() {
		roundTrip("-12345.67", DataType.DT_BIGDECIMAL);
		roundTrip("-12345.67", DataType.DT_DOUBLE);
		// This value is 2^53+1, which a double cannot hold exactly, so the round trip proves it
		// stays integral.
		roundTrip("9007199254740993", DataType.DT_LONG);
		roundTrip("true", DataType.DT_BOOLEAN);
		roundTrip("2026-12-31", DataType.DT_DATE);
		roundTrip("2026-12-31 23:59:59", DataType.DT_DATETIME);
		// Empty text stays an empty string, while blank text for a numeric type becomes null.
		assertEquals("", DLConvert.getObjectFromISOString("", DataType.DT_STRING));
		assertNull(DLConvert.getObjectFromISOString(" ", DataType.DT_INT));
	}

	@Test
	void largeDoubleHasNoExponent() {
		// A large double is printed without exponent notation, so 1.0E10 becomes "10000000000".
		assertEquals("10000000000", DLConvert.getISOStringFromObject(1.0E10, DataType.DT_DOUBLE));
	}

	@Test
	void legacyInputs() {
		Timestamp timestamp = Timestamp.valueOf("2026-12-31 23:59:59.5");
		Object dateTime = DLConvert.getObjectFromLegacyObject(timestamp, DataType.DT_DATETIME);
		assertEquals(DLDateTime.class, dateTime.getClass());
		// The half second in the Timestamp is dropped from the ISO text.
		assertEquals("2026-12-31 23:59:59", DLConvert.getISOStringFromObject(dateTime, DataType.DT_DATETIME));
		assertEquals(Integer.valueOf(7), DLConvert.getObjectFromLegacyObject(7L, DataType.DT_INT));
		assertEquals(Boolean.TRUE, DLConvert.getObjectFromLegacyObject("1", DataType.DT_BOOLEAN));
		// The double 0.1 becomes BigDecimal "0.1" with scale 1, not its full binary expansion.
		assertEquals(new BigDecimal("0.1"), DLConvert.getObjectFromLegacyObject(0.1, DataType.DT_BIGDECIMAL));
		assertThrows(RuntimeException.class, () -> DLConvert.getObjectFromLegacyObject(new Object(), DataType.DT_INT));
	}
}
