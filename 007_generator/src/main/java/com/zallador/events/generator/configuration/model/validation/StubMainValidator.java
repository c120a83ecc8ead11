/*
 * MainValidator whose constructors all pass the same StubValidatorClassFactory, so every validator
 * lookup goes to the stub factory.
 */
package com.zallador.events.generator.configuration.model.validation;

import com.zallador.events.generator.definition.tables.stub.StubValidatorClassFactory;

/**
 * <code>StubMainValidator</code> retrieves all relevant {@link Validator} objects from the {@link StubValidatorClassFactory}.
 */
public class StubMainValidator extends MainValidator {
	/**
	 * Created once when the class loads and shared by all instances.
	 */
	private static final StubValidatorClassFactory stubValidatorClassFactory = StubValidatorClassFactory.create();
	
	public StubMainValidator() {
		// Leaves the rule resolver and the data provider null.
		super(stubValidatorClassFactory);
	}
	
	public StubMainValidator(RuleResolver ruleResolver) {
		super(stubValidatorClassFactory, ruleResolver);
	}

    public StubMainValidator(RuleResolver ruleResolver, DataProvider dataProvider) {
        super(stubValidatorClassFactory, ruleResolver, dataProvider);
    }

}
