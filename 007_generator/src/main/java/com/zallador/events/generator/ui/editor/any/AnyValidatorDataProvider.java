/*
 * Supplies type descriptors for FixedAnyStubValidator: getData checks isAvailable, then reads its
 * first argument as a simple data type string or, failing that, as an event type name looked up
 * through EventTypesHelper.
 */
package com.zallador.events.generator.ui.editor.any;

import com.zallador.events.common.EventException;
import com.zallador.events.generator.configuration.model.validation.DataProvider;
import com.zallador.events.generator.configuration.model.validation.Validator;
import com.zallador.events.generator.configuration.model.validation.validators.stub.FixedAnyStubValidator;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.helper.SimpleDataType;
import com.zallador.events.type.EventType;
import com.zallador.events.type.TypeDescriptor;

/**
 * Data provider for the stub validator wrapper 
 * for getting the type descriptor
 * 
 */
public class AnyValidatorDataProvider implements DataProvider {

	@Override
	public boolean isAvailable(Validator stubValidator, String data) {
		
		// Exact class match, so subclasses are refused, as is any request key other than this one.
		if ((stubValidator.getClass() == FixedAnyStubValidator.class) && "getTypeDescriptor".equals(data))  {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public  <T> T getData(Validator validator, String data, Object ... arguments) {
		
		if (isAvailable(validator, data)) {
			TypeDescriptor ret = null;
			// Callers must pass the type name or descriptor string first; an empty array or a
			// non-String argument throws.
			String typeNameOrTypeDescriptor = (String) arguments[0];
			SimpleDataType sdt = SimpleDataType.getFromTypeDescriptorString(typeNameOrTypeDescriptor);
			if (sdt!=null) {
				ret = sdt.getTypeDescriptor();
			} else {
				EventType et = null;
				try {
					// Reached only for non-simple types; an unknown name leaves ret null, and a
					// lookup EventException also returns null.
					et = EventTypesHelper.getEventTypeProvider().getEventTypeByName(typeNameOrTypeDescriptor, null);
					if (et!=null) {
						ret = EventTypesHelper.getTypeFactory().getTypeDescriptorFactory().eventType(et);
					}
				} catch (EventException e) {
					//ignore
					return null;
				}
			}
			return (T) ret;
		}
		return null;
	}
}
