package com.zallador.events.generator.ui.util;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filter event type names with an arbitrary string.
 */
public class EventTypeNameFilter extends ViewerFilter {

    /**
     * The filter string to be used.
     */
    private String filterString = "";

    /**
     * Set the filter string and discard all previous settings.
     *
     * @param filter filter string to use.
     */
    public void setFilterString(String filter) {
        // Lower-cased with a fixed locale so the match ignores case the same way on any default
        // locale; select lowers the item the same way. A null filter counts as empty and shows
        // every item.
        filterString = (filter == null ? "" : filter.toLowerCase(Locale.US));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers
     * .Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // in case the filter string is empty
        if (filterString.isEmpty()) {
            // always display
            return true;
        }

        // get the name to be tested
        String item = ((String) element).toLowerCase(Locale.US);

        // perform the concrete check
        return matchItem(item);
    }

    /**
     * Checks the filter string against a certain item.
     *
     * @param item
     *            item name to be matched
     * @return <code>true</code> if the provided item matches the filter string,
     *         <code>false</code> otherwise.
     */
    private boolean matchItem(String item) {
        if (item == null) {
            return false;
        }

        // init
        StringBuilder filterBuilder = new StringBuilder();
        // scan the filter string for tokens
        StringTokenizer st = new StringTokenizer(filterString, "?*", true);

        // for each token
        while (st.hasMoreTokens()) {
            // get the token
            String token = st.nextToken();

            // if the token is a single character wild card
            if ("?".equals(token)) {
                // map to a regular expression wild card
                filterBuilder.append('.');
            }
            // else, if the token is a character sequence wild card
            else if ("*".equals(token)) {
                // map to a regular expression wild card
                filterBuilder.append(".*");
            }
            // otherwise quote the token
            else {
                // Literal text is quoted so characters such as '.' or '+' match only themselves;
                // only '?' and '*' act as wildcards.
                filterBuilder.append(Pattern.quote(token));
            }
        }
        // The trailing ".*" makes this a prefix match, since String.matches must cover the whole
        // item: "ab?" gives quote("ab") + "." + ".*", which matches "abc" and "abcdef" but not
        // "xab".
        filterBuilder.append(".*");

        // check result
        return item.matches(filterBuilder.toString());
    }

    private String buildPattern() {
        if (filterString.isEmpty()) {
            return null;
        }
        // The appended '*' keeps highlighting consistent with the prefix match in matchItem.
        String pattern = filterString + "*";
        return pattern;
    }

    /**
     * Returns null when no filter is set, so callers must handle a null region array.
     */
    public int[] getMatchingRegions(String text) {
        String pattern = buildPattern();
        if (pattern == null) {
            return null;
        }
        return SearchPattern.getMatchingRegions(pattern, text, SearchPattern.R_PATTERN_MATCH);
    }

}
