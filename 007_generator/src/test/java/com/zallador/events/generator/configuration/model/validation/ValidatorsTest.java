/*
 * Feeds rules, rates and event type configurations that each carry a known problem to the
 * validators, and checks that the expected message key is among the reported problems. Rules come
 * either from the typed deserializers through rule() and rate(), or from the stub deserializer
 * through stub(), which keeps every value as a string. The stub validators look up references
 * through RESOLVER and the type names of "any" rules through ANY_TYPES. Both depend on TYPES,
 * which the static block loads before it builds STUB_RULES with stub().
 */
package com.zallador.events.generator.configuration.model.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.events.generator.EventGeneratorHelper;
import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.FixedEventRuleSettingsStub;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.serializer.json.general.EventRatesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.general.RulesConfigurationDeserializer;
import com.zallador.events.generator.configuration.serializer.json.stub.RulesConfigurationStubDeserializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.tables.ModelSerializerClassFactory;
import com.zallador.events.generator.definition.tables.stub.StubValidatorClassFactory;
import com.zallador.events.generator.seqfile.TypeProvider;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.nonosgi.FactoryProvider;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each rule problem the validators check, on rules written as in a generator configuration (typed model) or in the
 * rule files of a project (stub model, all values strings).
 */
class ValidatorsTest {

	/**
	 * Single quotes are allowed so the rule texts can sit in Java strings without escaping double
	 * quotes.
	 */
	private static final JsonMapper JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_SINGLE_QUOTES).build();
	private static final TypeFactory TF = FactoryProvider.getTypeFactory();
	private static final TypeProvider TYPES;
	private static final Map<String, Settings> STUB_RULES;

	static {
		try {
			// The path is resolved against the working directory, so the tests must run from a
			// directory that has ../example beside it.
			TYPES = new TypeProvider(RepositoriesFactory.getRepositories(Paths.get("../example/TypeRepository")).getTypeRepository());
		} catch (Exception e) {
			// A static initializer can't throw checked exceptions, so a failed load is wrapped.
			// The class then fails to initialize and every test in it errors.
			throw new IllegalStateException(e);
		}
		// These are the names that stub references can resolve to: "text" is a string sequence
		// list and "count" a fixed int32. Map.get gives null for any other name, such as "nosuch"
		// or "norate".
		STUB_RULES = Map.of("text", stub("{'type':'string','sequencelist':['a','b']}"), "count",
				stub("{'type':'int32','fixed':'1'}"));
	}

	/** Resolves references of the stub model to the named rules above; rates resolve like rules. */
	private static final RuleResolver RESOLVER = new RuleResolver() {
		@Override
		public Settings getRuleSettings(String ruleName) {
			return STUB_RULES.get(ruleName);
		}

		@Override
		public Settings getRateSettings(String rateName) {
			// Rates are looked up in the same map as rules, so "count" also resolves as a rate
			// name.
			return STUB_RULES.get(rateName);
		}
	};

	/** Gives the type descriptor of the type name of an "any" rule, null for an unknown name. */
	private static final DataProvider ANY_TYPES = new DataProvider() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> T getData(Validator validator, String name, Object... context) {
			// The type name is the first context argument, and the name parameter is ignored.
			// "nosuch" stands for an unknown type and yields null, while every other name is
			// looked up in TYPES.
			return "nosuch".equals(context[0]) ? null : (T) EventGeneratorHelper.getTypeDescriptor(TYPES, TF, (String) context[0]);
		}

		@Override
		public boolean isAvailable(Validator validator, String option) {
			return true;
		}
	};

	/**
	 * The cast is inside the try, so both a parse error and a root that is not a JSON object
	 * surface as IllegalStateException.
	 */
	private static ObjectNode json(String rule) {
		try {
			return (ObjectNode) JSON.readTree(rule);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Settings rule(String rule) {
		// Every typed rule is named "r". The rule deserializer takes the JSON before the name, the
		// reverse of the rate deserializer below.
		return new RulesConfigurationDeserializer(ModelSerializerClassFactory.create(), TYPES, TF).fromJson(json(rule), "r");
	}

	private static Settings rate(String rate) {
		return new EventRatesConfigurationDeserializer(ModelSerializerClassFactory.create(), TF).fromJson("r", json(rate));
	}

	private static Settings stub(String rule) {
		// Values stay strings here, so text such as 'abc' for an int32 gets through
		// deserialization and is left for the validator to report.
		return new RulesConfigurationStubDeserializer(TYPES, TF).fromJson(json(rule), "r");
	}

	private static void assertReported(ValidationResults results, String... keys) {
		List<String> messages = results.getProblems().stream().map(EventsGeneratorValidationException::getMessage).toList();
		for (String key : keys) {
			// A key counts as reported when some message starts with "[key]". Extra problems and
			// their order don't matter. On failure, the message lists every reported message.
			assertTrue(messages.stream().anyMatch(m -> m.startsWith("[" + key + "]")), key + " not in " + messages);
		}
	}

	/**
	 * These are typed-model cases, each a rule or rate with one problem paired with the key
	 * MainValidator must report. The empty ListSettings is built directly instead of from JSON.
	 * The random cases have reversed bounds (lower 9, upper 2) and equal bounds (2.5, 2.5). The
	 * increment cases have a negative delta, reversed bounds, equal bounds (3, 3), a zero delta,
	 * and a delta of 10 that is larger than the whole range 0 to 5.
	 */
	static Stream<Arguments> modelRules() {
		// The array cases vary only the occurrences of a one-dimensional string array: [0], [],
		// two entries [1,1], and a constant of the wrong type. The key DEVDEGE0031 is reported
		// both for a simple map whose value constant is a string where int32 is declared, and for
		// a complex map whose key constant is int32 where string is declared. The last case gives
		// the lat field a string constant.
		return Stream.of(
				Arguments.of(rule("{'type':'int32','fixed':null}"), "DEVDEGE0049"),
				Arguments.of(new ListSettings<>(RuleType.STRING, "r", new String[0]), "DEVDEGE0054"),
				Arguments.of(rule("{'type':'string','sequencelist':['a']}"), "DEVDEGW0055"),
				Arguments.of(rule("{'type':'int32','random':{'lower':9,'upper':2}}"), "DEVDEGE0056"),
				Arguments.of(rule("{'type':'float64','random':{'lower':2.5,'upper':2.5}}"), "DEVDEGW0057"),
				Arguments.of(rule("{'type':'int64','increment':{'lower':0,'upper':9,'delta':-1}}"), "DEVDEGE0050"),
				Arguments.of(rule("{'type':'int64','increment':{'lower':9,'upper':0,'delta':1}}"), "DEVDEGE0051"),
				Arguments.of(rule("{'type':'int32','increment':{'lower':3,'upper':3,'delta':1}}"), "DEVDEGW0053"),
				Arguments.of(rule("{'type':'int32','increment':{'lower':0,'upper':9,'delta':0}}"), "DEVDEGW0059"),
				Arguments.of(rule("{'type':'float32','increment':{'lower':0,'upper':5,'delta':10}}"), "DEVDEGW0052"),
				Arguments.of(rule("{'type':'float64','variation':{'meanValue':1,'deviation':-1}}"), "DEVDEGE0058"),
				Arguments.of(rate("{'fixed':0.0}"), "DEVDEGE0048"),
				Arguments.of(rate("{'variation':{'meanValue':0.0,'deviation':5.0}}"), "DEVDEGE0060"),
				Arguments.of(rate("{'trend':{'meanValue':5.0,'deviation':1.0,'trend':-0.5}}"), "DEVDEGE0065"),
				Arguments.of(rule("{'type':'bytes','random':0}"), "DEVDEGE0061"),
				Arguments.of(rule("{'type':'array','simple':{'occurrences':[0],'string[]':{'constant':{'type':'string','fixed':'a'}}}}"), "DEVDEGE0071"),
				Arguments.of(rule("{'type':'array','simple':{'occurrences':[],'string[]':{'constant':{'type':'string','fixed':'a'}}}}"), "DEVDEGE0070"),
				Arguments.of(rule("{'type':'array','simple':{'occurrences':[1,1],'string[]':{'constant':{'type':'string','fixed':'a'}}}}"), "DEVDEGE0096"),
				Arguments.of(rule("{'type':'array','simple':{'occurrences':[1],'string[]':{'constant':{'type':'int32','fixed':1}}}}"), "DEVDEGE0067"),
				Arguments.of(rule("{'type':'map','simple':{'occurrences':0,'map<string,int32>':[{'constant':{'type':'string','fixed':'k'}},{'constant':{'type':'int32','fixed':1}}]}}"), "DEVDEGE0072"),
				Arguments.of(rule("{'type':'map','simple':{'occurrences':1,'map<string,int32>':[{'constant':{'type':'string','fixed':'k'}},{'constant':{'type':'string','fixed':'v'}}]}}"), "DEVDEGE0031"),
				Arguments.of(rule("{'type':'map','complex':{'map<string,int32>':[[{'constant':{'type':'int32','fixed':1}},{'constant':{'type':'int32','fixed':1}}]]}}"), "DEVDEGE0031"),
				Arguments.of(rule("{'type':'event','fixed':{'com.acme.Location':{'lat':{'constant':{'type':'string','fixed':'x'}}}}}"), "DEVDEGE0081"));
	}

	/**
	 * Each case gets its own ValidationResults, so problems from one case can't satisfy another.
	 */
	@ParameterizedTest
	@MethodSource("modelRules")
	void mainValidatorReportsRuleProblem(Settings settings, String key) {
		ValidationResults results = new ValidationResults();
		new MainValidator().validate(results, settings);
		assertReported(results, key);
	}

	/**
	 * Stub cases check string parsing: 'abc' is not an int32, '1.5' is not an int64, '1e39'
	 * exceeds the float32 maximum of about 3.4e38, and '0g' and 'zz' are malformed bytes. The
	 * random value of a bytes rule gets the same key as the int32 case. '1h' and 'PT0.0001S' are a
	 * delta in the wrong form and a delta of a tenth of a millisecond. Occurrences 'x', the
	 * reference 'nosuch' (null from RESOLVER), and the "any" rule referring to 'r' (the name
	 * stub() gives the rule itself) are covered too.
	 */
	static Stream<Arguments> stubRules() {
		// The "any" cases cover an empty type name, a type name ANY_TYPES doesn't know, and an
		// int32 type whose reference resolves to the string rule "text". The map case has an empty
		// reference name for its key.
		return Stream.of(
				Arguments.of("{'type':'int32','fixed':'abc'}", "DEVDEGE0075"),
				Arguments.of("{'type':'int64','fixed':'1.5'}", "DEVDEGE0076"),
				Arguments.of("{'type':'float32','fixed':'1e39'}", "DEVDEGE0077"),
				Arguments.of("{'type':'float64','fixed':'x'}", "DEVDEGE0078"),
				Arguments.of("{'type':'boolean','fixed':'maybe'}", "DEVDEGE0079"),
				Arguments.of("{'type':'time','fixed':'noon'}", "DEVDEGE0074"),
				Arguments.of("{'type':'bytes','fixed':'0g'}", "DEVDEGE0080"),
				Arguments.of("{'type':'int32','sequencelist':['1','x']}", "DEVDEGE0075"),
				Arguments.of("{'type':'bytes','sequencelist':['zz','0a']}", "DEVDEGE0080"),
				Arguments.of("{'type':'bytes','random':'x'}", "DEVDEGE0075"),
				Arguments.of("{'type':'time','increment':{'lower':'2024-05-01T10:00:00+00:00','upper':'2024-05-02T10:00:00+00:00','delta':'1h'}}", "DEVDEGE0073"),
				Arguments.of("{'type':'time','increment':{'lower':'2024-05-01T10:00:00+00:00','upper':'2024-05-02T10:00:00+00:00','delta':'PT0.0001S'}}", "DEVDEGE0093"),
				Arguments.of("{'type':'array','simple':{'occurrences':['x'],'string[]':{'reference':'text'}}}", "DEVDEGE0075"),
				Arguments.of("{'type':'array','simple':{'occurrences':['1'],'string[]':{'reference':'nosuch'}}}", "DEVDEGE0068"),
				Arguments.of("{'type':'any','fixed':{'int32':{'reference':'r'}}}", "DEVDEGE0046"),
				Arguments.of("{'type':'any','fixed':{'':{'reference':'count'}}}", "DEVDEGE0091"),
				Arguments.of("{'type':'any','fixed':{'nosuch':{'reference':'count'}}}", "DEVDEGE0092"),
				Arguments.of("{'type':'any','fixed':{'int32':{'reference':'text'}}}", "DEVDEGE0067"),
				Arguments.of("{'type':'map','simple':{'occurrences':'1','map<string,string>':[{'reference':''},{'reference':'text'}]}}", "DEVDEGE0086"));
	}

	@ParameterizedTest
	@MethodSource("stubRules")
	void stubMainValidatorReportsRuleProblem(String rule, String key) {
		ValidationResults results = new ValidationResults();
		// The stub validator needs RESOLVER to follow references and ANY_TYPES to turn "any" type
		// names into descriptors.
		new StubMainValidator(RESOLVER, ANY_TYPES).validate(results, stub(rule));
		assertReported(results, key);
	}

	@Test
	void stubMainValidatorAcceptsDecreasingTimeIncrement() {
		ValidationResults results = new ValidationResults();
		// Here lower is one day after upper and the delta is minus one hour. Unlike the typed
		// int64 case with reversed bounds and a positive delta, this gives no problem.
		new StubMainValidator(RESOLVER, ANY_TYPES).validate(results, stub(
				"{'type':'time','increment':{'lower':'2024-05-02T10:00:00+00:00','upper':'2024-05-01T10:00:00+00:00','delta':'-PT1H'}}"));
		// Comparing against an empty list requires that nothing at all is reported, not just the
		// absence of one key.
		assertEquals(List.of(), results.getProblems());
	}

	/**
	 * The first case puts a typed fixed Location rule with no fields into a Temperature
	 * configuration. In the second, neither the rule name "nosuch" nor the rate name "norate" is
	 * in STUB_RULES, and two keys are expected. In the third, the rate resolves to "count" but the
	 * rule does not, and the same key as the first case is expected.
	 */
	static Stream<Arguments> eventTypeConfigurations() {
		return Stream.of(
				Arguments.of(new EventTypeConfiguration("com.acme.Temperature",
						(FixedEventSettings) rule("{'type':'event','fixed':{'com.acme.Location':{}}}"), rate("{'fixed':1.0}")),
						new String[] { "DEVDEGE0083" }),
				Arguments.of(new EventTypeConfiguration("com.acme.Temperature", new FixedEventRuleSettingsStub("nosuch"),
						new ReferenceSettingsStub("norate")), new String[] { "DEVDEGE0082", "DEVDEGE0088" }),
				Arguments.of(new EventTypeConfiguration("com.acme.Temperature", new FixedEventRuleSettingsStub("nosuch"),
						new ReferenceSettingsStub("count")), new String[] { "DEVDEGE0083" }));
	}

	@ParameterizedTest
	@MethodSource("eventTypeConfigurations")
	void eventTypeConfigurationsValidatorReportsTableProblem(EventTypeConfiguration configuration, String[] keys) {
		ValidationResults results = new ValidationResults();
		// The configuration is wrapped in a one-element list. The second argument is null, and
		// MainValidator.DEFAULT_REPlACEMENT is passed as is.
		new EventTypeConfigurationsValidator(StubValidatorClassFactory.create(), RESOLVER).validate(results, null,
				Arrays.asList(configuration), MainValidator.DEFAULT_REPlACEMENT);
		assertReported(results, keys);
	}
}
