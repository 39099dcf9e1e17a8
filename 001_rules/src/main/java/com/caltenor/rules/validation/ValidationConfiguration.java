package com.caltenor.rules.validation;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ValidationConfiguration {

    private String validationSchema;

    private boolean onlyAggregatedResults;

    private List<Rule> rules;

}
