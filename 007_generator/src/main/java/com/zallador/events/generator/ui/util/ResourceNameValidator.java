/*
 * Checks a proposed resource name from an input dialog and returns a catalog message naming the
 * field at the first problem, or null when the name passes. The list of other names is used for
 * the clash check.
 */
package com.zallador.events.generator.ui.util;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.core.Constants;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IInputValidator;

public class ResourceNameValidator implements IInputValidator {

    private static final Pattern LEADING_WHITE_SPACE = Pattern.compile("\\p{Space}+.*");
    private static final Pattern TRAILING_WHITE_SPACE = Pattern.compile(".*\\p{Space}+");

    private List<String> otherResourceNames;
    private String fieldDisplayName;

    public ResourceNameValidator(String fieldDisplayName, List<String> otherResourceNames) {
        this.otherResourceNames = otherResourceNames;
        this.fieldDisplayName = fieldDisplayName;
    }

    /**
     * Validates the String.
     *
     * @return Error message or <code>null</code> if String is valid
     */
    public String isValid(String resourceName) {
        // Checks run in order: empty, forbidden characters, edge whitespace, clash, so only the
        // first failure is reported. A null name throws here.
        if (resourceName.isEmpty()) {
            return Messages.getMessage("DEVDEGM1075", fieldDisplayName);
        }
        // check invalid characters
        for (char element : Constants.RESOURCE_NAME_INVALID_CHARS) {
            if (resourceName.indexOf(element) >= 0) {
                return Messages.getMessage("DEVDEGM1077", fieldDisplayName, element);
            }
        }
        // check leading and trailing whitespaces
        Matcher m1 = LEADING_WHITE_SPACE.matcher(resourceName);
        Matcher m2 = TRAILING_WHITE_SPACE.matcher(resourceName);
        // Either pattern flags whitespace at the start or the end, e.g. " rule" or "rule\t".
        if (m1.matches() || m2.matches()) {
            return Messages.getMessage("DEVDEGM1137", fieldDisplayName);
        }
        for (String otherName : otherResourceNames) {
            // Clashes ignore case, so "Rule1" is rejected when "rule1" already exists.
            if (resourceName.equalsIgnoreCase(otherName)) {
                return Messages.getMessage("DEVDEGM1076", fieldDisplayName, resourceName);
            }
        }
        return null;
    }

}
