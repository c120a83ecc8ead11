/*
 * Attaches SWT control decorations to form fields keyed by FieldMarker and uses them to show
 * validation problems. A field must be registered through createDecorator before markErrors can
 * decorate it. markErrors groups problems by field, joins their messages and shows an icon for the
 * combined severity. resetDecorators only hides the decorations, while clear hides and disposes
 * them and empties the map. Icons come from the JFace FieldDecorationRegistry and are cached in
 * static fields shared by all instances.
 */
package com.zallador.events.generator.ui.editor.decorator;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.EventsGeneratorValidationException.ValidationSeverity;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationContext.ContextId;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.ui.helper.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

/**
 * Field decoration manager
 */
public class DecoratorManager {
	/**
	 * Filled lazily by getInfoImage and shared by every instance, like the two image fields below.
	 */
	private static Image INFO_IMAGE;
	private static Image WARNING_IMAGE;
	private static Image ERROR_IMAGE;
	/**
	 * Holds one decoration per field marker until clear disposes them.
	 */
	private Map<FieldMarker, ControlDecoration> decoratorMap = new HashMap<FieldMarker, ControlDecoration>();

	/**
	 * Create field decorator
	 * @param fieldMarker field marker apply the decorator 
	 * @param decoratedControl control to decorate
	 */
	public void createDecorator(FieldMarker fieldMarker, Control decoratedControl) {
		// The decoration is built before the absent check, so a marker registered twice keeps its
		// first decoration.
		ControlDecoration textDecorator = new ControlDecoration(decoratedControl, SWT.LEFT | SWT.TOP);
		decoratorMap.putIfAbsent(fieldMarker, textDecorator);
	}

	/**
	 * Dispose decorators
	 */
	public void clear() {
		for (ControlDecoration decorator : decoratorMap.values()) {
			decorator.hide();
			decorator.dispose();
		}
		// Emptying the map keeps markErrors away from disposed decorations; fields must be
		// registered again after this.
		decoratorMap.clear();
		
	}

	/**
	 * Reset all decorations
	 */
	public void resetDecorators() {
		for (ControlDecoration decorator : decoratorMap.values()) {
			// Decorations stay in the map, so a later markErrors can show them again.
			decorator.hide();
		}
	}
	
	/**
	 * Apply validation results to field decorations
	 * @param results Validation results to show
	 */
	public void markErrors (ValidationResults results) {
		// LinkedHashMap keeps fields in the order their first problem appears, and each list keeps
		// problem order, so joined messages follow the results.
		Map<FieldMarker, List<EventsGeneratorValidationException>> fieldData = new LinkedHashMap<FieldMarker, List<EventsGeneratorValidationException>>();
		for (EventsGeneratorValidationException entry : results.getProblems()) {
			ValidationContext context = entry.getContext();
			// Problems are grouped by the first value stored under the FIELD context id.
			FieldMarker fieldMarker = (FieldMarker) context.getContext(ContextId.FIELD)[0];
			List<EventsGeneratorValidationException> list = fieldData.get(fieldMarker);
			if (list==null) {
				list = new ArrayList<EventsGeneratorValidationException>();
				fieldData.put(fieldMarker, list);
			}
			list.add(entry);
		}
		for (Map.Entry<FieldMarker, List<EventsGeneratorValidationException>> entry : fieldData.entrySet()) {
			FieldMarker fieldMarker = entry.getKey();
    		// Severity is folded from INFO through combine over all of the field's problems, and
    		// the result picks the icon.
    		ValidationSeverity resultSeverity = ValidationSeverity.INFO;
    		StringBuilder sb = new StringBuilder();
			for (EventsGeneratorValidationException problem : entry.getValue()) {
	    		// Messages are newline-separated, so two problems with messages A and B give
	    		// "A\nB" after prefix stripping.
	    		if (sb.length()!=0) {
	    			sb.append('\n');
	    		}
	    		sb.append(MessageHelper.stripPrefix(problem.getMessage()));
	    		resultSeverity = resultSeverity.combine(problem.getValidationSeverity());
			}    		
			ControlDecoration decorator = decoratorMap.get(fieldMarker);
			
			// Problems for fields without a registered decoration are skipped.
			if(decorator != null){
				decorator.setDescriptionText(sb.toString());
				decorator.setImage(getImage(resultSeverity));
				decorator.show();
			}
		}
	}
	
	/**
	 * Get decoration image from validation severity 
	 * @param validationSeverity validation severity
	 * @return decorator image
	 */
	private Image getImage(ValidationSeverity validationSeverity) {
		Image image = null;
		// Any severity other than WARNING and INFO gets the error icon.
		switch (validationSeverity) {
		case WARNING:
			image = getWarningImage();
			break;
		case INFO:
			image = getInfoImage();
			break;
		default:
			image = getErrorImage();
			break;
		}
		return image;
	}

	
	private static synchronized Image getInfoImage(){
		// The synchronized check-then-set loads the registry image once, and later calls return
		// the cached image.
		if(INFO_IMAGE == null){
			FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION);
			Image image = fieldDecoration.getImage();
			INFO_IMAGE = image;
			return image;
		}
		return INFO_IMAGE;
	}
	
	private static synchronized Image getWarningImage(){
		if(WARNING_IMAGE == null){
			FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING);
			Image image = fieldDecoration.getImage();
			WARNING_IMAGE = image;
			return image;
		}
		return WARNING_IMAGE;
	}
	
	private static synchronized Image getErrorImage(){
		if(ERROR_IMAGE == null){
			FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
			Image image = fieldDecoration.getImage();
			ERROR_IMAGE = image;
			return image;
		}
		return ERROR_IMAGE;
	}
}
