/*
 * Mutable holder for the field definitions read by a rule's if, then and else conditions.
 */
package com.caltenor.rules.validation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@AllArgsConstructor
@Data
@ToString
public class TargetFields {

    List<FieldDefinition> ifConditionFields;

    List<FieldDefinition> thenConditionFields;

    List<FieldDefinition> elseConditionFields;
}
