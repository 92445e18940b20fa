package org.norrodor.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MiscUtilTest {

  @Test
  void evaluateExpressionReplacesPlaceholders() {
    VariableEvaluator evaluator = new VariableEvaluator("ctx") {
      public String getVariableValue(String name) {
        return name.equals("none") ? null : getContext() + ":" + name;
      }
    };
    assertEquals("a ctx:x.Value b  c", MiscUtil.evaluateExpression("a ${x.Value} b ${none} c", evaluator));
    assertEquals("no vars", MiscUtil.evaluateExpression("no vars", evaluator));
    assertNull(MiscUtil.evaluateExpression(null, evaluator));
  }
}
