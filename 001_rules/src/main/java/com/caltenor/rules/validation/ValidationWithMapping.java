/*
 * Pairs one validation outcome with the field names it covers and the rule mapping id; Lombok
 * generates accessors, equality and both constructors.
 */
package com.caltenor.rules.validation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of the validation of a rule
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidationWithMapping {

  private ValidationResult validationResult;
  private List<String> fieldNames;
  private String mappingId;

}
