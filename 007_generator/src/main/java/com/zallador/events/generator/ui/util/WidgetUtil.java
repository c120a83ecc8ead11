/*
 * Supplies static helpers that build SWT and JFace widgets and tag each one with a string id
 * through setQftId, which stores the id as widget data under the key "name". The public string
 * constants are those ids, grouped by screen and written as a dotted path whose later segments
 * name the screen, the widget kind and the field. Each creation helper builds the widget on the
 * given parent, applies its text or style, tags the widget and returns it, so the caller keeps the
 * reference for layout and listeners. The remaining helpers build GridData spans, pad a grid with
 * blank labels, turn a column count into pixels from font metrics and fetch a white color through
 * Activator's resource manager.
 */
package com.zallador.events.generator.ui.util;

import com.zallador.events.generator.ui.Activator;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * This class consists exclusively of static methods that are utilities for
 * widget creation.
 * 
 */
public final class WidgetUtil {
	

	/**
	 * Ids for the general generator wizard screen; the segment after "genwizard" names the widget
	 * kind (label, text, table or button), so ids for different kinds stay distinct even when the
	 * field part matches, as with GENWIZARD_TYPENAME and GENWIZARD_TYPETEXT.
	 */
	public static final String GENWIZARD_GENERAL_INFO = "com.zallador.events.generator.genwizard.label.generalinfo";
	public static final String GENWIZARD_NAME = "com.zallador.events.generator.genwizard.label.name";
	public static final String GENWIZARD_TYPES = "com.zallador.events.generator.genwizard.label.types";
	public static final String GENWIZARD_TYPECOUNT = "com.zallador.events.generator.genwizard.label.typecount";
	public static final String GENWIZARD_TYPENAME = "com.zallador.events.generator.genwizard.label.typename";
	public static final String GENWIZARD_RATENAME = "com.zallador.events.generator.genwizard.label.ratename";
	public static final String GENWIZARD_PROJECTTEXT = "com.zallador.events.generator.genwizard.text.project";
	public static final String GENWIZARD_FILTER = "com.zallador.events.generator.genwizard.text.filter";
	public static final String GENWIZARD_TYPETEXT = "com.zallador.events.generator.genwizard.text.typename";
	public static final String GENWIZARD_RATETEXT = "com.zallador.events.generator.genwizard.text.ratename";
	public static final String GENWIZARD_AVAILABLE = "com.zallador.events.generator.genwizard.table.available";
	public static final String GENWIZARD_SELECTALL = "com.zallador.events.generator.genwizard.button.selectall";
	public static final String GENWIZARD_SELECTMARKED = "com.zallador.events.generator.genwizard.button.selectmarked";
	public static final String GENWIZARD_DESELECTALL = "com.zallador.events.generator.genwizard.button.deselectall";
	public static final String GENWIZARD_DESELECTMARKED = "com.zallador.events.generator.genwizard.button.deselectmarked";

	/**
	 * Ids for the rate wizard; the radio ids mark the three mutually exclusive choices (fixed,
	 * variation, variation with trend) that the label and text ids below pair up with.
	 */
	public static final String RATEWIZARD_BUTTON_FIXED = "com.zallador.events.generator.ratewizard.radio.fixed";
	public static final String RATEWIZARD_BUTTON_VARIATION = "com.zallador.events.generator.ratewizard.radio.variation";
	public static final String RATEWIZARD_BUTTON_VARTREND = "com.zallador.events.generator.ratewizard.radio.vartrend";
	public static final String RATEWIZARD_LABEL_PROJECT = "com.zallador.events.generator.ratewizard.label.project";
	public static final String RATEWIZARD_LABEL_FIXED = "com.zallador.events.generator.ratewizard.label.fixed";
	public static final String RATEWIZARD_LABEL_AVERAGE = "com.zallador.events.generator.ratewizard.label.average";
	public static final String RATEWIZARD_LABEL_DEVIATION1 = "com.zallador.events.generator.ratewizard.label.deviation1";
	public static final String RATEWIZARD_LABEL_DEVIATION2 = "com.zallador.events.generator.ratewizard.label.deviation2";
	public static final String RATEWIZARD_LABEL_START = "com.zallador.events.generator.ratewizard.label.start";
	public static final String RATEWIZARD_LABEL_TREND = "com.zallador.events.generator.ratewizard.label.trend";
	public static final String RATEWIZARD_TEXT_FIXED = "com.zallador.events.generator.ratewizard.text.fixed";
	public static final String RATEWIZARD_TEXT_AVERAGE = "com.zallador.events.generator.ratewizard.text.average";
	public static final String RATEWIZARD_TEXT_DEVIATION1 = "com.zallador.events.generator.ratewizard.text.deviation1";
	public static final String RATEWIZARD_TEXT_DEVIATION2 = "com.zallador.events.generator.ratewizard.text.deviation2";
	public static final String RATEWIZARD_TEXT_START = "com.zallador.events.generator.ratewizard.text.start";
	public static final String RATEWIZARD_TEXT_TREND = "com.zallador.events.generator.ratewizard.text.trend";
	public static final String RATEWIZARD_COMBO_PROJECT = "com.zallador.events.generator.ratewizard.combo.project";

	/**
	 * Ids for the rate editor, mirroring the rate wizard ids but under the "rateeditor" segment
	 * and with extra name fields, so each widget on the editor gets its own id rather than reusing
	 * a wizard id.
	 */
	public static final String RATEEDITOR_BUTTON_FIXED = "com.zallador.events.generator.rateeditor.radio.fixed";
	public static final String RATEEDITOR_BUTTON_VARIATION = "com.zallador.events.generator.rateeditor.radio.variation";
	public static final String RATEEDITOR_BUTTON_VARTREND = "com.zallador.events.generator.rateeditor.radio.vartrend";
	public static final String RATEEDITOR_LABEL_PROJECT = "com.zallador.events.generator.rateeditor.label.project";
	public static final String RATEEDITOR_LABEL_NAME = "com.zallador.events.generator.rateeditor.label.name";
	public static final String RATEEDITOR_LABEL_FIXED = "com.zallador.events.generator.rateeditor.label.fixed";
	public static final String RATEEDITOR_LABEL_AVERAGE = "com.zallador.events.generator.rateeditor.label.average";
	public static final String RATEEDITOR_LABEL_DEVIATION1 = "com.zallador.events.generator.rateeditor.label.deviation1";
	public static final String RATEEDITOR_LABEL_DEVIATION2 = "com.zallador.events.generator.rateeditor.label.deviation2";
	public static final String RATEEDITOR_LABEL_START = "com.zallador.events.generator.rateeditor.label.start";
	public static final String RATEEDITOR_LABEL_TREND = "com.zallador.events.generator.rateeditor.label.trend";
	public static final String RATEEDITOR_TEXT_FIXED = "com.zallador.events.generator.rateeditor.text.fixed";
	public static final String RATEEDITOR_TEXT_AVERAGE = "com.zallador.events.generator.rateeditor.text.average";
	public static final String RATEEDITOR_TEXT_DEVIATION1 = "com.zallador.events.generator.rateeditor.text.deviation1";
	public static final String RATEEDITOR_TEXT_DEVIATION2 = "com.zallador.events.generator.rateeditor.text.deviation2";
	public static final String RATEEDITOR_TEXT_NAME = "com.zallador.events.generator.rateeditor.text.name";
	public static final String RATEEDITOR_TEXT_START = "com.zallador.events.generator.rateeditor.text.start";
	public static final String RATEEDITOR_TEXT_TREND = "com.zallador.events.generator.rateeditor.text.trend";

	/**
	 * Ids for the rule wizard; the two radio ids choose between a simple data type and an event
	 * type, and the combo, table and text ids belong to the inputs for those choices.
	 */
	public static final String RULEWIZARD_BUTTON_SIMPLEDATATYPE = "com.zallador.events.generator.rulewizard.radio.simpleDataType";
	public static final String RULEWIZARD_BUTTON_EVENTTYPE = "com.zallador.events.generator.rulewizard.radio.eventType";
	public static final String RULEWIZARD_LABEL_PROJECT = "com.zallador.events.generator.rulewizard.label.project";
	public static final String RULEWIZARD_LABEL_EVENTTYPE = "com.zallador.events.generator.rulewizard.label.eventtype";
	public static final String RULEWIZARD_TYPENAME = "com.zallador.events.generator.rulewizard.label.typename";
	public static final String RULEWIZARD_RULENAME = "com.zallador.events.generator.rulewizard.label.rulename";
	public static final String RULEWIZARD_DATATYPE = "com.zallador.events.generator.rulewizard.text.datatype";
	public static final String RULEWIZARD_FILTER = "com.zallador.events.generator.rulewizard.text.filter";
	public static final String RULEWIZARD_AVAILABLE = "com.zallador.events.generator.rulewizard.table.available";
	public static final String RULEWIZARD_TYPETEXT = "com.zallador.events.generator.rulewizard.text.typename";
	public static final String RULEWIZARD_RATETEXT = "com.zallador.events.generator.rulewizard.text.ratename";
	public static final String RULEWIZARD_COMBO_SIMPLEDATA = "com.zallador.events.generator.rulewizard.combo.simpledata";
	public static final String RULEWIZARD_COMBO_PROJECT = "com.zallador.events.generator.rulewizard.combo.project";

	/**
	 * Ids for the rule editor, the largest group; labels, radios, push buttons, texts and combos
	 * are split by the kind segment, and the array, any, map, time and duration parts group the
	 * ids for those rule variants.
	 */
	public static final String RULEEDITOR_RULENAME = "com.zallador.events.generator.ruleeditor.label.rulename";
	public static final String RULEEDITOR_TYPENAME = "com.zallador.events.generator.ruleeditor.label.typename";
	public static final String RULEEDITOR_LOWER = "com.zallador.events.generator.ruleeditor.label.lower";
	public static final String RULEEDITOR_UPPER = "com.zallador.events.generator.ruleeditor.label.upper";
	public static final String RULEEDITOR_INCLOWER = "com.zallador.events.generator.ruleeditor.label.inclower";
	public static final String RULEEDITOR_INCUPPER = "com.zallador.events.generator.ruleeditor.label.incupper";
	public static final String RULEEDITOR_INCDELTA = "com.zallador.events.generator.ruleeditor.label.incdelta";
	public static final String RULEEDITOR_MEANVALUE = "com.zallador.events.generator.ruleeditor.label.meanvalue";
	public static final String RULEEDITOR_LENGTH = "com.zallador.events.generator.ruleeditor.label.length";
	public static final String RULEEDITOR_DEVIATION = "com.zallador.events.generator.ruleeditor.label.deviation";
	public static final String RULEEDITOR_EVENTTYPE = "com.zallador.events.generator.ruleeditor.label.eventtype";
	public static final String RULEEDITOR_ARRAY_HINT = "com.zallador.events.generator.ruleeditor.label.array.hint";
	public static final String RULEEDITOR_ARRAY_RULE = "com.zallador.events.generator.ruleeditor.label.array.rulename";
	public static final String RULEEDITOR_ARRAY_COUNT = "com.zallador.events.generator.ruleeditor.label.array.elementcount";
	public static final String RULEEDITOR_ANY_RULE = "com.zallador.events.generator.ruleeditor.label.any.rule";
	public static final String RULEEDITOR_ANY_NAME = "com.zallador.events.generator.ruleeditor.label.any.name";
	public static final String RULEEDITOR_ANY_HINT1 = "com.zallador.events.generator.ruleeditor.label.any.hint1";
	public static final String RULEEDITOR_ANY_HINT2 = "com.zallador.events.generator.ruleeditor.label.any.hint2";
	public static final String RULEEDITOR_MAPRULENAME = "com.zallador.events.generator.ruleeditor.label.maprulename";
	public static final String RULEEDITOR_MAPNUMBER_EVENTS = "com.zallador.events.generator.ruleeditor.label.map.number.events";
	public static final String RULEEDITOR_TIME_HINT = "com.zallador.events.generator.ruleeditor.label.time.hint";
	public static final String RULEEDITOR_TYPETEXT = "com.zallador.events.generator.ruleeditor.label.typename";
	public static final String RULEEDITOR_TYPETABLEVIEWER = "com.zallador.events.generator.ruleeditor.label.typetableviewer";
	/**
	 * Radio ids of the rule editor; these are meant for createRadioButton, while the push button
	 * ids such as RULEEDITOR_BUTTON_ADD carry "button" instead of "radio" in their path and suit
	 * createButton.
	 */
	public static final String RULEEDITOR_BUTTON_FIXED = "com.zallador.events.generator.ruleeditor.radio.fixed";
	public static final String RULEEDITOR_BUTTON_LIST = "com.zallador.events.generator.ruleeditor.radio.list";
	public static final String RULEEDITOR_BUTTON_RANDOM = "com.zallador.events.generator.ruleeditor.radio.random";
	public static final String RULEEDITOR_BUTTON_VARIATION = "com.zallador.events.generator.ruleeditor.radio.variation";
	public static final String RULEEDITOR_BUTTON_INCREMENT = "com.zallador.events.generator.ruleeditor.radio.increment";
	public static final String RULEEDITOR_BUTTON_EVCR_TIME = "com.zallador.events.generator.ruleeditor.radio.eventcreationtime";
	public static final String RULEEDITOR_BUTTON_PLUS = "com.zallador.events.generator.ruleeditor.radio.plus";
	public static final String RULEEDITOR_BUTTON_MINUS = "com.zallador.events.generator.ruleeditor.radio.minus";
	public static final String RULEEDITOR_BUTTON_FALSE = "com.zallador.events.generator.ruleeditor.radio.false";
	public static final String RULEEDITOR_BUTTON_TRUE = "com.zallador.events.generator.ruleeditor.radio.true";
	public static final String RULEEDITOR_BUTTON_MAPSINGLE = "com.zallador.events.generator.ruleeditor.radio.map.single";
	public static final String RULEEDITOR_BUTTON_MAPLIST = "com.zallador.events.generator.ruleeditor.radio.map.list";
	public static final String RULEEDITOR_BUTTON_ANY_SIMPLE = "com.zallador.events.generator.ruleeditor.radio.any.simpletype";
	public static final String RULEEDITOR_BUTTON_ANY_EVENT = "com.zallador.events.generator.ruleeditor.radio.any.eventtype";
	public static final String RULEEDITOR_BUTTON_ANY_SEARCH = "com.zallador.events.generator.ruleeditor.button.any.search";
	public static final String RULEEDITOR_BUTTON_ADD = "com.zallador.events.generator.ruleeditor.button.add";
	public static final String RULEEDITOR_BUTTON_REMOVE = "com.zallador.events.generator.ruleeditor.button.remove";
	/**
	 * Text field ids of the rule editor, each paired with a label id above that shares its field
	 * part, for example "lower" with RULEEDITOR_LOWER.
	 */
	public static final String RULEEDITOR_FIXEDTEXT = "com.zallador.events.generator.ruleeditor.text.fixed";
	public static final String RULEEDITOR_LOWERTEXT = "com.zallador.events.generator.ruleeditor.text.lower";
	public static final String RULEEDITOR_INCLOWERTEXT = "com.zallador.events.generator.ruleeditor.text.inclower";
	public static final String RULEEDITOR_UPPERTEXT = "com.zallador.events.generator.ruleeditor.text.upper";
	public static final String RULEEDITOR_INCUPPERTEXT = "com.zallador.events.generator.ruleeditor.text.incupper";
	public static final String RULEEDITOR_INCDELTATEXT = "com.zallador.events.generator.ruleeditor.text.delta";
	public static final String RULEEDITOR_MEANVALUETEXT = "com.zallador.events.generator.ruleeditor.text.meanvalue";
	public static final String RULEEDITOR_DEVIATIONTEXT = "com.zallador.events.generator.ruleeditor.text.deviation";
	public static final String RULEEDITOR_LISTTEXT = "com.zallador.events.generator.ruleeditor.text.list";
	public static final String RULEEDITOR_LENGTHTEXT = "com.zallador.events.generator.ruleeditor.text.length";
	public static final String RULEEDITOR_ARRAY_COUNTTEXT = "com.zallador.events.generator.ruleeditor.text.array.elementcount";
	public static final String RULEEDITOR_TEXT_ANY_EVENTTYPE = "com.zallador.events.generator.ruleeditor.text.any.eventtype";
	public static final String RULEEDITOR_RULETEXT = "com.zallador.events.generator.ruleeditor.text.rulename";
	public static final String RULEEDITOR_TYPENAMETEXT = "com.zallador.events.generator.ruleeditor.text.typename";
	public static final String RULEEDITOR_MAPKEYHEADER = "com.zallador.events.generator.ruleeditor.text.mapkeyheader";
	public static final String RULEEDITOR_MAPVALUEHEADER = "com.zallador.events.generator.ruleeditor.text.mapvalueheader";
	public static final String RULEEDITOR_TEXT_NUMBER_EVENTS = "com.zallador.events.generator.ruleeditor.text.number.events";
	public static final String RULEEDITOR_TEXT_TIME_HINT = "com.zallador.events.generator.ruleeditor.text.time.hint";
	/**
	 * Combo ids of the rule editor, meant for createComboViewer, which puts the id on the viewer's
	 * underlying Combo.
	 */
	public static final String RULEEDITOR_COMBO_RULE = "com.zallador.events.generator.ruleeditor.combo.rule";
	public static final String RULEEDITOR_COMBO_ARRAY_RULE = "com.zallador.events.generator.ruleeditor.combo.array.rule";
	public static final String RULEEDITOR_COMBO_ANY_SIMPLE = "com.zallador.events.generator.ruleeditor.combo.any.simpletype";
	public static final String RULEEDITOR_COMBO_ANY_RULE = "com.zallador.events.generator.ruleeditor.combo.any.rule";
	public static final String RULEEDITOR_COMBO_MAP_KEY_RULE = "com.zallador.events.generator.ruleeditor.combo.map.key.rule";
	public static final String RULEEDITOR_COMBO_MAP_VAL_RULE = "com.zallador.events.generator.ruleeditor.combo.map.value.rule";
	public static final String RULEEDITOR_DURATION_HINT = "com.zallador.events.generator.ruleeditor.label.duration.hint";
	public static final String RULEEDITOR_TEXT_DURATION_HINT = "com.zallador.events.generator.ruleeditor.text.duration.hint";
	public static final String RULEEDITOR_DURATION_HINT_RES = "com.zallador.events.generator.ruleeditor.label.duration.hint.result";

	/**
	 * Ids for the generator definition editor: a title label, an event type table and add and
	 * remove buttons.
	 */
	public static final String GENDEFEDITOR_LABEL_TITLE = "com.zallador.events.generator.generatoreditor.label.titel";
	public static final String GENDEFEDITOR_TABLE_EVENT = "com.zallador.events.generator.generatoreditor.table.eventtypes";
	public static final String GENDEFEDITOR_ADD = "com.zallador.events.generator.generatoreditor.button.add";
	public static final String GENDEFEDITOR_REMOVE = "com.zallador.events.generator.generatoreditor.button.remove";

	/**
	 * Ids for the generator launch page; the radio ids cover the destination choice and the run
	 * length choice (infinite, duration or number of events), each with the text id that holds its
	 * value.
	 */
	public static final String LAUNCH_GENERATOR_LABEL_PROJECT = "com.zallador.events.generator.launch.generator.label.project";
	public static final String LAUNCH_GENERATOR_LABEL_HINT = "com.zallador.events.generator.launch.generator.label.hint";
	public static final String LAUNCH_GENERATOR_LABEL_FILENAME = "com.zallador.events.generator.launch.generator.label.filename";
	public static final String LAUNCH_GENERATOR_LABEL_DURATION = "com.zallador.events.generator.launch.generator.label.duration";
	public static final String LAUNCH_GENERATOR_LABEL_SECONDS = "com.zallador.events.generator.launch.generator.label.seconds";
	public static final String LAUNCH_GENERATOR_LABEL_ROUTING = "com.zallador.events.generator.launch.generator.label.routing";
	public static final String LAUNCH_GENERATOR_LABEL_PROVIDERURL = "com.zallador.events.generator.launch.generator.label.providerurl";
	public static final String LAUNCH_GENERATOR_LABEL_EXTCONFIG = "com.zallador.events.generator.launch.generator.label.extconfig";
	public static final String LAUNCH_GENERATOR_COMBO_PROJECT = "com.zallador.events.generator.launch.generator.combo.project";
	public static final String LAUNCH_GENERATOR_BUTTON_DESTSERVICE = "com.zallador.events.generator.launch.generator.radio.destservice";
	public static final String LAUNCH_GENERATOR_BUTTON_SEQFILE = "com.zallador.events.generator.launch.generator.radio.seqfile";
	public static final String LAUNCH_GENERATOR_BUTTON_INFINITE  = "com.zallador.events.generator.launch.generator.radio.infinite";
	public static final String LAUNCH_GENERATOR_BUTTON_DURATION  = "com.zallador.events.generator.launch.generator.radio.duration";
	public static final String LAUNCH_GENERATOR_BUTTON_NREVENTS  = "com.zallador.events.generator.launch.generator.radio.nrevents";
	public static final String LAUNCH_GENERATOR_BUTTON_UMSERVICE  = "com.zallador.events.generator.launch.generator.radio.umservice";
	public static final String LAUNCH_GENERATOR_BUTTON_EXTCONFIG  = "com.zallador.events.generator.launch.generator.radio.extconfig";
	public static final String LAUNCH_GENERATOR_BUTTON_BROWSE  = "com.zallador.events.generator.launch.generator.button.browse";
	public static final String LAUNCH_GENERATOR_TEXT_FILE = "com.zallador.events.generator.launch.generator.text.filename";
	public static final String LAUNCH_GENERATOR_TEXT_DURATION = "com.zallador.events.generator.launch.generator.text.duration";
	public static final String LAUNCH_GENERATOR_TEXT_NREVENTS = "com.zallador.events.generator.launch.generator.text.nrevents";
	public static final String LAUNCH_GENERATOR_TEXT_PROVIDERURL = "com.zallador.events.generator.launch.generator.text.providerurl";
	public static final String LAUNCH_GENERATOR_TEXT_EXTCONFIG = "com.zallador.events.generator.launch.generator.text.extconfig";

	/**
	 * Ids for the sequence file launch page, with the same run length choices as the generator
	 * launch page plus a number of iterations.
	 */
	public static final String LAUNCH_SEQFILE_LABEL_PROJECT = "com.zallador.events.generator.launch.seqfile.label.project";
	public static final String LAUNCH_SEQFILE_LABEL_SEQUENCE = "com.zallador.events.generator.launch.seqfile.label.sequence";
	public static final String LAUNCH_SEQFILE_LABEL_DURATION = "com.zallador.events.generator.launch.seqfile.label.duration";
	public static final String LAUNCH_SEQFILE_COMBO_PROJECT = "com.zallador.events.generator.launch.seqfile.combo.project";
	public static final String LAUNCH_SEQFILE_COMBO_SEQUENCE = "com.zallador.events.generator.launch.seqfile.combo.sequence";
	public static final String LAUNCH_SEQFILE_BUTTON_INFINITE  = "com.zallador.events.generator.launch.seqfile.radio.infinite";
	public static final String LAUNCH_SEQFILE_BUTTON_DURATION  = "com.zallador.events.generator.launch.seqfile.radio.duration";
	public static final String LAUNCH_SEQFILE_BUTTON_NREVENTS  = "com.zallador.events.generator.launch.seqfile.radio.nrevents";
	public static final String LAUNCH_SEQFILE_BUTTON_NRITERATIONS  = "com.zallador.events.generator.launch.seqfile.radio.nriterations";
	public static final String LAUNCH_SEQFILE_TEXT_DURATION = "com.zallador.events.generator.launch.seqfile.text.duration";
	public static final String LAUNCH_SEQFILE_TEXT_NREVENTS = "com.zallador.events.generator.launch.seqfile.text.nrevents";
	public static final String LAUNCH_SEQFILE_TEXT_NRITERATIONS = "com.zallador.events.generator.launch.seqfile.text.nriterations";
	
	/**
	 * Ids for the export wizard: destination and project labels, the project combo, the browse
	 * button and the target file text.
	 */
	public static final String EXPORT_WIZARD_LABEL_DESTINATION = "com.zallador.events.generator.exportwizard.label.destination";
	public static final String EXPORT_WIZARD_LABEL_PROJECT = "com.zallador.events.generator.exportwizard.label.project";
	public static final String EXPORT_WIZARD_COMBO_PROJECT = "com.zallador.events.generator.exportwizard.combo.project";
	public static final String EXPORT_WIZARD_BROWSE_BUTTON = "com.zallador.events.generator.exportwizard.button.browse";
	public static final String EXPORT_WIZARD_TEXT_TO_FILE = "com.zallador.events.generator.launch.generator.text.tofile";

	/**
	 * Blocks instantiation; every member is static, so callers use the class name directly.
	 */
	private WidgetUtil() {
		// private constructor to prevent instance creation
	}

	/**
	 * Creates a plain SWT.NONE label with the given text and id; SWT's Label.setText rejects a
	 * null text with an IllegalArgumentException, so callers must pass a string, possibly empty.
	 */
	public static Label createLabel(Composite container, String text, String qftId) {
		Label label = new Label(container, SWT.NONE);
		label.setText(text);

		setQftId(label, qftId);

		return label;
	}
	
	/**
	 * Wraps createLabel and gives the label GridData with HORIZONTAL_ALIGN_END, so the text sits
	 * at the right edge of its cell, next to the field that follows; this only takes effect when
	 * the container uses a GridLayout.
	 */
	public static Label createRightAlignedLabel(Composite container, String labelText, String qftId) {
		Label label = createLabel(container, labelText, qftId);
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		return label;
	}

	/**
	 * Passes the style bits straight to the Text constructor, e.g. SWT.BORDER | SWT.SINGLE for a
	 * one-line bordered field, then tags the new field.
	 */
	public static Text createText(Composite container, int style, String qftId) {
		Text text = new Text(container, style);

		setQftId(text, qftId);

		return text;
	}

	/**
	 * The id goes on the viewer's Table rather than on the viewer, because a TableViewer is not a
	 * Widget and setQftId only accepts widgets; the viewer is returned so the caller can set its
	 * content and label providers.
	 */
	public static TableViewer createTableViewer(Composite container, int style, String qftId) {
		TableViewer viewer = new TableViewer(container, style);

		setQftId(viewer.getTable(), qftId);

		return viewer;
	}

	/**
	 * As with the table viewer, the id is attached to the underlying Combo that this ComboViewer
	 * constructor creates, since the viewer itself cannot carry widget data.
	 */
	public static ComboViewer createComboViewer(Composite container, int style, String qftId) {
		ComboViewer viewer = new ComboViewer(container, style);

		setQftId(viewer.getCombo(), qftId);

		return viewer;
	}

	/**
	 * Shortcut with no fill or alignment flags (SWT.NONE is 0), e.g. multiCell(3) yields GridData
	 * spanning three columns at default alignment.
	 */
	public static GridData multiCell(int nrOfCells) {
		return multiCell(SWT.NONE, nrOfCells);
	}

	/**
	 * The fill argument is a GridData style constant such as GridData.FILL_HORIZONTAL; a fresh
	 * GridData is built on each call, which matters because SWT layout data must not be shared
	 * between controls.
	 */
	public static GridData multiCell(int fill, int nrOfCells) {
		GridData gd = new GridData(fill);

		// The span counts grid columns, so with multiCell(GridData.FILL_HORIZONTAL, 2) in a three
		// column GridLayout the control fills two columns and leaves one for the next control in
		// that row.
		gd.horizontalSpan = nrOfCells;

		return gd;
	}

	/**
	 * An empty label takes up exactly one grid cell, pushing the next control into the following
	 * column; it is returned as Control so the caller can give it layout data.
	 */
	public static Control createEmptyCell(Composite container) {
		return new Label(container, SWT.NONE);
	}

	/**
	 * Adds one blank cell per column; with gridColumns equal to the GridLayout's column count and
	 * the container at the start of a row this fills exactly one visual row, e.g. 3 adds three
	 * labels. Zero or a negative count adds nothing.
	 */
	public static void createEmptyRow(Composite container, int gridColumns) {
		for (int i = 0; i < gridColumns; i++) {
			createEmptyCell(container);
		}

	}

	/**
	 * Stores the id as the widget's "name" data; a later call on the same widget replaces the
	 * earlier value, and a null widget fails with a NullPointerException.
	 */
	public static void setQftId(Widget widget, String qftId) {
		widget.setData("name", qftId);
	}
	
	/**
	 * Same as createLabel except for the font, which is the bold variant of the JFace default font
	 * from the shared font registry; the registry keeps that font, so it is not created or
	 * disposed here.
	 */
	public static Label createBoldLabel(Composite container, String text, String qftId){
		Label label = new Label(container, SWT.NONE);
		label.setText(text);
		label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		setQftId(label, qftId);
		return label;
	}
	
	/**
	 * SWT.RADIO buttons that share a parent act as one group in SWT by default, so selecting one
	 * deselects its siblings; buttons for separate choices need separate containers.
	 */
	public static Button createRadioButton(Composite container, String buttonText, String qftId) {
		Button button = new Button(container, SWT.RADIO);
		button.setText(buttonText);
		setQftId(button, qftId);
		return button;
	}

	/**
	 * @param toolTip
	 *            can be null
	 */
	public static Button createButton(Composite container, String label, String toolTip, String qftId) {
		// Creates a SWT.PUSH button; when toolTip is null the tooltip call is skipped and the
		// button has no tooltip, otherwise the text is shown on hover.
		Button b = new Button(container, SWT.PUSH);
		b.setText(label);
		if (toolTip != null) {
			b.setToolTipText(toolTip);
		}
		setQftId(b, qftId);
		return b;
	}

	/**
	 * Asks Activator's resource manager for a color with RGB 255, 255, 255 instead of constructing
	 * a Color directly here.
	 */
	public static Color getWhite() {
		return Activator.getResourceManager().createColor(new RGB(255, 255, 255));
	}
	
	/**
	 * Converts a width in characters into pixels using the field's own font, e.g. for a widthHint;
	 * with 20 columns and an average character width of 7 pixels the result is 140.
	 */
	public static int computeFieldWidth(Control field, int columns) {
		// form a GC for that control
		GC gc = new GC(field);
		// A GC made on a control starts out with that control's font, so the metrics reflect the
		// font the field will actually draw with, not a system default.
		FontMetrics fm = gc.getFontMetrics();
		// The average character width is only an estimate for proportional fonts, so text made of
		// wide letters can still need more room than this width gives.
		int width = columns * fm.getAverageCharWidth();
		// The GC holds a native graphics context, so it is disposed as soon as the metrics have
		// been read and before the width is returned.
		gc.dispose();
		return width;
	}

}
