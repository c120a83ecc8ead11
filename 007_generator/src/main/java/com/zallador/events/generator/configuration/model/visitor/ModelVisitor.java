/*
 * Defines a double-dispatch interface over the generator configuration model. A model class's
 * accept passes itself to one of these overloads, and the overload is chosen at compile time by
 * the static type of this. There is one overload for the configuration root and one for an event
 * type configuration; the rest take settings classes, including stub settings. Generic settings
 * are seen through a fixed type argument, Object for value-holding settings and XNumber for
 * numeric ones, so their accept methods cast before calling.
 */
package com.zallador.events.generator.configuration.model.visitor;

import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;
import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.model.datarule.stubs.FixedEventRuleSettingsStub;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.ComplexMapSettings;
import com.zallador.events.generator.configuration.model.settings.EventCreationTimeSettings;
import com.zallador.events.generator.configuration.model.settings.FixedAnySettings;
import com.zallador.events.generator.configuration.model.settings.FixedEventSettings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.IncrementSettings;
import com.zallador.events.generator.configuration.model.settings.ListSettings;
import com.zallador.events.generator.configuration.model.settings.RandomBytesSettings;
import com.zallador.events.generator.configuration.model.settings.RandomSettings;
import com.zallador.events.generator.configuration.model.settings.SimpleArraySettings;
import com.zallador.events.generator.configuration.model.settings.SimpleMapSettings;
import com.zallador.events.generator.configuration.model.settings.TrendSettings;
import com.zallador.events.generator.configuration.model.settings.VariationSettings;
import com.zallador.events.generator.configuration.model.settings.stub.FixedAnyStubSettings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;

/**
 * Visitor over the generator configuration model.
 */
public interface ModelVisitor {

	public void visit(EventGeneratorConfiguration config);

	public void visit(EventTypeConfiguration config);

	/**
	 * Settings arrive as FixedSettings<Object> whatever their real value type, so an
	 * implementation must check the value's class itself.
	 */
	public void visit(FixedSettings<Object> settings);

	public void visit(ListSettings<Object> settings);

	/**
	 * IncrementSettings, RandomSettings and RandomBytesSettings arrive with T widened to XNumber,
	 * so their numbers are read through the XNumber API.
	 */
	public void visit(IncrementSettings<XNumber> settings);

	public void visit(RandomSettings<XNumber> settings);

	public void visit(VariationSettings<XNumber> settings);

	public void visit(RandomBytesSettings<XNumber> settings);

	public void visit(TrendSettings<XNumber> settings);

	public void visit(EventCreationTimeSettings settings);

	/**
	 * A subclass with its own overload must override accept, as FixedAnyStubSettings does;
	 * otherwise it lands in its parent's overload, here visit(FixedAnySettings).
	 */
	public void visit(FixedAnyStubSettings settings);

	public void visit(FixedEventRuleSettingsStub settings);

	public void visit(ReferenceSettingsStub settings);

	public void visit(FixedEventSettings settings);

	public void visit(FixedAnySettings settings);

	public void visit(SimpleArraySettings settings);

	public void visit(SimpleMapSettings settings);

	public void visit(ComplexMapSettings settings);

}
