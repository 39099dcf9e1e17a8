/*
 * Works out the next concrete label for a label holding "[]" placeholders, from the labels already
 * produced. The label's text up to its last ']' becomes a regex in which each "[]" matches any
 * bracketed number. The last existing label is tried first, to continue its sequence; otherwise
 * the highest-indexed matching label is advanced. A label with no "[]" passes through unchanged,
 * and with no usable base every "[]" becomes "[0]".
 */
package org.talend.components.salesforce.marketing.service.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.talend.sdk.component.api.exception.ComponentException;

public class LabelEvaluator {

    public String evaluateValue(final String label, final List<String> existed) {
        if (!label.contains("[]")) {
            return label;
        }

        if (existed.isEmpty()) {
            return label.replace("[]", "[0]");
        }

        // Text after the last ']' is a suffix appended to the resolved prefix: for "a[].b" the
        // regex is a\[\d+\] and the suffix is ".b".
        int lastIndexOf = label.lastIndexOf(']');
        String labelArrayBody = label.substring(0, lastIndexOf + 1).replace("[]", "\\[\\d+\\]");
        Pattern patternLabelArrayBody = Pattern.compile(labelArrayBody);

        String lastExisted = existed.get(existed.size() - 1);

        // we found the last result
        Matcher lastExistedMatcher = patternLabelArrayBody.matcher(lastExisted);
        if (lastExistedMatcher.find()) {
            // The prefix runs from the start of the last label to the end of the match, e.g.
            // "a[0]" in "a[0].b".
            int lastIndexExisted = lastExistedMatcher.end() - 1;
            String existedLabelArrayBody = lastExisted.substring(0, lastIndexExisted + 1);
            return continueSequenceLabel(label, existed, existedLabelArrayBody);
        }

        // interrupted sequence
        List<String> existedMatched = existed.stream().filter(it -> patternLabelArrayBody.matcher(it).find())
                .collect(Collectors.toList());

        if (existedMatched.isEmpty()) {
            return label.replace("[]", "[0]");
        }
        // The last label does not match, so the highest-indexed matching label becomes the base,
        // and group 1 below recovers its concrete prefix.
        String maxExistedElement = findMaxLabelArrayBody(existedMatched);

        Pattern patternFindBody = Pattern.compile("(" + labelArrayBody + ")");
        Matcher bodyMatcher = patternFindBody.matcher(maxExistedElement);
        if (bodyMatcher.find()) {
            String labelBody = bodyMatcher.group(1);
            return interruptedSequenceLabel(label, existedMatched, labelBody);

        }
        return label.replace("[]", "[0]");
    }

    /**
     * On a collision the first index in the prefix is raised: label "a[].b" with existed
     * ["a[0].b", "x"] has base "a[0]", finds "a[0].b" taken and yields "a[1].b".
     */
    private String interruptedSequenceLabel(final String label, final List<String> existed, final String existedLabelArrayBody) {

        int closeLastIndexOfLabel = label.lastIndexOf(']');
        Set<String> existedValues = existed.stream().filter(it -> it.startsWith(existedLabelArrayBody)).collect(Collectors.toSet());

        String currentElement = existedLabelArrayBody + label.substring(closeLastIndexOfLabel + 1);
        if (existedValues.contains(currentElement)) {
            int firstIndex = getFirstIndex(existedLabelArrayBody);
            int closeIndexOfBody = existedLabelArrayBody.indexOf(']');
            int closeIndexOfLabel = label.indexOf(']');
            String newPossibleValue;

            // Each pass takes the prefix up to its first ']' and replaces "[n]" with "[n+1]",
            // where n starts at the first index and grows by one per pass. It then appends the
            // label's text after its first ']', with any "[]" set to "[0]".
            do {
                newPossibleValue = existedLabelArrayBody.substring(0, closeIndexOfBody + 1)
                        .replaceFirst("\\[" + (firstIndex) + "]", "[" + (firstIndex + 1) + "]")
                        + label.substring(closeIndexOfLabel + 1).replace("[]", "[0]");

                ++firstIndex;
            } while (existedValues.contains(newPossibleValue));
            return newPossibleValue;
        }
        return currentElement;
    }

    /**
     * A new suffix reuses the prefix, so "a[].c" after "a[0].b" gives "a[0].c". An existing one
     * raises the prefix's last index, replacing only from its last '[', so "a[].b" after "a[0].b"
     * gives "a[1].b".
     */
    private String continueSequenceLabel(final String label, final List<String> existed, final String existedLabelArrayBody) {
        int closeIndexOfLabel = label.lastIndexOf(']');
        Set<String> existedValues = existed.stream().filter(it -> it.startsWith(existedLabelArrayBody)).collect(Collectors.toSet());

        String currentElement = existedLabelArrayBody + label.substring(closeIndexOfLabel + 1);
        if (existedValues.contains(currentElement)) {
            int lastIndex = getLastIndex(existedLabelArrayBody);
            int openIndexOfBody = existedLabelArrayBody.lastIndexOf('[');
            return existedLabelArrayBody.substring(0, openIndexOfBody)
                    + existedLabelArrayBody.substring(openIndexOfBody).replace("[" + lastIndex + "]", "[" + (lastIndex + 1) + "]")
                    + label.substring(closeIndexOfLabel + 1);
        }
        return currentElement;
    }

    /**
     * Sorts labels by their bracketed numbers, in order, over the positions both labels have, and
     * returns the last one, so "a[10]" beats "a[2].b[0]". Ties compare as 0 and List.sort is
     * stable, so the later of two equal labels wins. Numbers past the int range make parseInt
     * throw.
     */
    private String findMaxLabelArrayBody(final List<String> existedMatched) {
        Pattern pattern = Pattern.compile("\\[(\\d+)]");
        class Pojo {

            String element;

            final List<Integer> indexes = new ArrayList<>();
        }

        List<Pojo> indexes = new ArrayList<>();

        for (String it : existedMatched) {
            Pojo pojo = new Pojo();
            pojo.element = it;
            indexes.add(pojo);

            Matcher matcher = pattern.matcher(it);
            while (matcher.find()) {
                pojo.indexes.add(Integer.parseInt(matcher.group(1)));
            }
        }

        indexes.sort((o1, o2) -> {
            // Both branches compare o1 with o2, so the order stays ascending whichever list is
            // longer.
            boolean remain = o1.indexes.size() >= o2.indexes.size();
            Pojo first = remain ? o1 : o2;
            Pojo last = remain ? o2 : o1;
            // compare only the positions both elements have
            for (int i = 0; i < last.indexes.size(); i++) {
                int compare = remain ? Integer.compare(first.indexes.get(i), last.indexes.get(i))
                        : Integer.compare(last.indexes.get(i), first.indexes.get(i));
                if (compare != 0) {
                    return compare;
                }

            }
            return 0;
        });

        return indexes.get(indexes.size() - 1).element;
    }

    /**
     * Parses the text between the first '[' and the first ']'; if there is no such pair, a
     * ComponentException is thrown.
     */
    private int getFirstIndex(final String label) {
        int indexStart = label.indexOf("[");
        int indexEnd = label.indexOf("]");
        if (indexStart >= 0 && indexEnd > indexStart) {
            String index = label.substring(indexStart + 1, indexEnd);

            return Integer.parseInt(index);
        }
        throw new ComponentException("Invalid index format");
    }

    /**
     * Does the same for the last bracket pair, e.g. 2 for "a[0].b[2]".
     */
    private int getLastIndex(final String label) {
        int lastIndexStart = label.lastIndexOf("[");
        int lastIndexEnd = label.lastIndexOf("]");
        if (lastIndexStart >= 0 && lastIndexEnd > lastIndexStart) {
            String index = label.substring(lastIndexStart + 1, lastIndexEnd);

            return Integer.parseInt(index);
        }
        throw new ComponentException("Invalid index format");
    }

}
