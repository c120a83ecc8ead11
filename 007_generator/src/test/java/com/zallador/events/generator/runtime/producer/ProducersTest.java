/*
 * Runs value producers from ProducerClassFactory through the calls a sequence makes, and checks
 * increment wrapping, list cycling, multi-dimensional array filling and the bounds of a variation
 * rate. The calls go setSettings, then notifyStartOfSequence, then for each event
 * notifyStartOfEventCreation followed by nextValue.
 */
package com.zallador.events.generator.runtime.producer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.RuleOrConstant.RuleDataType;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.IncrementSettings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.model.settings.SimpleArraySettings;
import com.zallador.events.generator.configuration.model.settings.VariationSettings;
import com.zallador.events.generator.configuration.model.xnumber.XDouble;
import com.zallador.events.generator.configuration.model.xnumber.XInteger;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.tables.ProducerClassFactory;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.nonosgi.FactoryProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ProducersTest {

	/** Starts a sequence and returns the values of the first {@code count} events. */
	private static List<Object> values(Settings settings, int count) {
		// The producer is chosen by the rule type and the settings type together.
		ValueProducer producer = ProducerClassFactory.getProducer(settings.getType(), settings.getSettingsType());
		producer.setSettings(settings, new ArrayList<>());
		producer.notifyStartOfSequence();
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Each event is announced with the current time before its value is taken.
			producer.notifyStartOfEventCreation(new Date());
			values.add(producer.nextValue());
		}
		return values;
	}

	@Test
	void incrementWrapsBackToLowerAtUpper() {
		// Upper is not produced: lower 0, upper 3 and delta 1 give 0, 1, 2 and then wrap back to
		// 0.
		assertEquals(List.of(0, 1, 2, 0, 1, 2), values(new IncrementSettings<XNumber>(RuleType.INT32, "counter",
				XInteger.valueOf(0), XInteger.valueOf(3), XInteger.valueOf(1)), 6));
	}

	@Test
	void sequencelistCyclesThroughItsValues() {
		assertEquals(List.of("a", "b", "c", "a", "b"),
				values(new ListSettings<>(RuleType.STRING, "names", new String[] { "a", "b", "c" }), 5));
	}

	@Test
	void simpleArrayFillsEveryDimension() throws Exception {
		TypeDescriptorFactory tdf = FactoryProvider.getTypeFactory().getTypeDescriptorFactory();
		// Dimensions 2 and 2 with a single event fill the 2 by 2 array row by row from the list a,
		// b, c, d.
		Object grid = values(new SimpleArraySettings("grid", new RuleOrConstant(RuleDataType.CONSTANT,
				new ListSettings<>(RuleType.STRING, "names", new String[] { "a", "b", "c", "d" })),
				new XNumber[] { XInteger.valueOf(2), XInteger.valueOf(2) }, tdf.array(tdf.string(), 2)), 1).get(0);
		assertArrayEquals(new String[][] { { "a", "b" }, { "c", "d" } }, (String[][]) grid);
	}

	/**
	 * In the first row, mean 10 with deviation 20 allows 10 ± 2 × 20 % of 10, that is 6 to 14. In
	 * the second row, 2 × 60 % would reach −2, so the band expected is 0.1 to 19.9, which is ±9.9
	 * around the mean.
	 */
	@ParameterizedTest
	@CsvSource({ "10, 20, 6, 14", "10, 60, 0.1, 19.9" })
	void variationRateKeepsWithinTwiceTheDeviationAndAboveTheLowestRate(double mean, double deviation, double lower,
			double upper) {
		for (Object rate : values(new VariationSettings<XNumber>(RuleType.RATE, "rate", XDouble.valueOf(mean),
				XDouble.valueOf(deviation)), 500)) {
			double value = (Double) rate;
			// The 1e-9 margin absorbs floating-point rounding at the bounds over 500 samples.
			assertTrue(value >= lower - 1e-9 && value <= upper + 1e-9, Double.toString(value));
		}
	}
}
