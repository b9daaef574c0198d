package com.valtano.transform.rep.edi;

import com.valtano.transform.DesignException;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.Util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Implements generation of expressions to validate EDI syntax rules.
 */
public class SyntaxRules
{
  /**
   * The separator between different rules
   */
  public final static String RULE_SEPARATOR = ";";

  /**
   * Indicates the rule is a "list conditional" rule, where at least one of
   * the other elements must be present
   */
  protected final static boolean LISTCOND = true;

  /**
   * Indicates the rule is an "exclusion" rule
   */
  protected final static boolean EXCLUSION = true;

  /**
   * Indicates that rules referring to missing elements are skipped
   */
  public final static boolean MISSING_ELEMS_OK = true;

  /**
   * An internal representation of syntax rules
   */
  protected static class Rule
  {
    /**
     * Original edi syntax rule string
     */
    String _string;

    /**
     * Rule type
     */
    char _type;

    /**
     * List of elements (runtime elem nodes) covered by the rule
     */
    ArrayList _elems;

    /**
     * Throws reason 110 when the index is past the end. getValidateExpr can treat that reason as
     * "rule refers to a missing element" and skip the rule.
     */
    RuntimeElemNode getRequiredElem(int index)
      throws DesignException
    {
      if (index >= _elems.size())
      {
        throw new DesignException(110,
                                  Messages.SyntaxRules_RequiredElemNotPresent + index);
      }
      return (RuntimeElemNode)_elems.get(index);
    }

    /**
     * Returns null past the end of the list, so the callers' while loops can stop at the first
     * null.
     */
    RuntimeElemNode getOptionalElem(int index)
    {
      if (index >= _elems.size())
      {
        return null;
      }
      return (RuntimeElemNode)_elems.get(index);
    }

    String getDescription()
    {
      return _string + " " + getRuleDesc(_type);
    }
  }

  static public String getRuleDesc(char ruleType)
  {
    switch (ruleType)
    {
      case 'C' :
        return Messages.SyntaxRules_Conditional;
      case 'L' :
        return Messages.SyntaxRules_ListConditional;
      case 'P' :
        return Messages.SyntaxRules_Paired;
      case 'E' :
        return Messages.SyntaxRules_Exclusion;
      case 'R' :
        return Messages.SyntaxRules_Required;
      default :
        Util.impossible("Unknown type: " + ruleType);
        return null;
    }
  }

  /**
   * The rule string is one type letter followed by two-character sequence numbers. For example
   * "P0304" gives type 'P' and the elements with sequence "03" and "04". A type letter with no
   * sequence numbers gives an empty element list.
   */
  protected static Rule parseRule(String ruleString, RuntimeElemNode segmentElem)
    throws DesignException
  {
    Rule rule = new Rule();
    rule._string = ruleString;
    rule._elems = new ArrayList();
    rule._type = ruleString.charAt(0);
    int seqInd;
    int len = ruleString.length();
    for (seqInd = 1; seqInd < len; seqInd += 2)
    {
      // Catches a trailing odd character. For example "P030" would leave only "0" at index 3.
      if (ruleString.length() < seqInd + 2)
      {
        throw new DesignException(109,
                                  Messages.SyntaxRules_InvalidSeqNumberList
                                    + ruleString);
      }
      String seqText = ruleString.substring(seqInd, seqInd + 2);
      RuntimeElemNode elemNode = segmentElem.getElemBySeq(seqText);
      if (elemNode == null)
      {
        // Reason 110 is the same code as a missing required element. Callers use that code to
        // decide whether the rule can be skipped.
        throw new DesignException(110,
                                  Messages.SyntaxRules_SeqNumberNotFound + seqText);
      }
      rule._elems.add(elemNode);
    }

    return rule;
  }

  protected static void emitValidateReport(StringBuffer sb, Rule rule)
  {
    sb.append("ValidateReport");
    sb.append("([severity=\"");
    // Severity is fixed at 4 for every syntax rule report.
    sb.append(Integer.toString(4));
    sb.append("\", message=\"EDI Syntax rule: ");
    sb.append(rule.getDescription());
    sb.append("\"])");
  }

  /**
   * Emites either HasValue or Or(HasValues)
   */
  protected static void emitHasValue(StringBuffer sb, RuntimeElemNode elemNode)
  {
    // A group that has children has no value of its own, so it counts as present if any of its
    // children has a value. The recursion handles nested groups.
    if (elemNode.getGroupType() != 0
      && elemNode.getChildCount() != 0)
    {
      sb.append("Or(");
      int len = elemNode.getChildCount();
      for (int i = 0; i < len; i++)
      {
        if (i > 0)
        {
          sb.append(",");
        }
        emitHasValue(sb, (RuntimeElemNode)elemNode.getChildAt(i));
      }
      sb.append(")");
      return;
    }

    sb.append("HasValue(");
    sb.append(elemNode.inrefString());
    sb.append(")");
  }

  /**
   * Builds IfThen(HasValue(e0), IfThen(Not(Or|And(e1..en)), report)). 'L' uses Or: at least one of
   * e1..en must be present when e0 is present. 'C' uses And: all of e1..en must be present.
   */
  protected static String getCondExpr(Rule rule, boolean listCond)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("IfThen");
    sb.append("(");
    // A rule with no elements throws here. getValidateExpr then wraps the error unless
    // missingElemsOk is set.
    emitHasValue(sb, rule.getRequiredElem(0));
    sb.append(",");
    sb.append("IfThen");
    sb.append("(");
    sb.append("Not(");
    if (listCond)
    {
      sb.append("Or");
    }
    else
    {
      sb.append("And");
    }
    sb.append("(");
    // List of booleans is variable length - be sure to put all of
    // them in
    int i = 1;
    RuntimeElemNode reqElem;
    while ((reqElem = rule.getOptionalElem(i)) != null)
    {
      if (i > 1)
      {
        sb.append(",");
      }
      emitHasValue(sb, reqElem);
      i++;
    }
    sb.append(")");
    // Close the NOT
    sb.append(")");
    // Comma before condition
    sb.append(",");
    // Generate the condition
    emitValidateReport(sb, rule);
    sb.append(")");

    // Close the first IFTHEN
    sb.append(")");
    return sb.toString();
  }

  /**
   * Emits one IfThen per element, with that element acting as the trigger. For P0102 this gives
   * Concat(IfThen(HasValue(01),IfThen(Not(And(HasValue(02))),report)), IfThen(HasValue(02),...)).
   */
  protected static String getPairedExpr(Rule rule, boolean exclusion)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Concat");
    sb.append("(");
    // Go through the list, trying each one
    int i = 0;
    RuntimeElemNode outerReqElem;
    // List of booleans is variable length - be sure to put all of
    // them in
    while ((outerReqElem = rule.getOptionalElem(i)) != null)
    {
      if (i > 0)
      {
        sb.append(",");
      }

      // If the outer is present, then ...
      sb.append("IfThen");
      sb.append("(");
      emitHasValue(sb, outerReqElem);

      // then the INCOMPLETE set must be ..
      sb.append(",");

      sb.append("IfThen");
      sb.append("(");

      // In the case of an EXCLUSION, the rule is violated if ANY one is
      // there.
      if (exclusion)
      {
        sb.append("Or");
      }
      // For a PAIRED rule, the rule is violated if ANY ARE missing
      else
      {
        sb.append("Not(" + "And");
      }

      sb.append("(");
      // Generate list of elems for the incomplete set - don't put
      // the outerRef into the list - they are all optional in this
      // case
      int j = 0;
      RuntimeElemNode reqElem;
      while ((reqElem = rule.getOptionalElem(j)) != null)
      {
        if (i != j)
        {
          // The first element emitted is index 1 when the outer is index 0
          if (j > (i == 0 ? 1 : 0))
          {
            sb.append(",");
          }
          emitHasValue(sb, reqElem);
        }
        j++;
      }

      // Close the forms
      if (exclusion)
      {
        // The exclusion form opened only Or(, so it closes one paren. The paired form opened
        // Not(And(, so it closes two.
        sb.append("),");
      }
      else
      {
        sb.append(")),");
      }

      // Generate the report for when the rule is violated
      emitValidateReport(sb, rule);

      // Close the second ifthen
      sb.append(")");

      // Close the first ifthen
      sb.append(")");

      ++i;
    }
    sb.append(")");

    return sb.toString();
  }

  /**
   * Reports when none of the listed elements has a value. An empty list yields Not(Or()).
   */
  protected static String getRequiredExpr(Rule rule)
  {
    StringBuffer sb = new StringBuffer();

    sb.append("IfThen(" + "Not" + "(" + "Or" + "(");
    int i = 0;
    RuntimeElemNode reqElem;
    // List of booleans is variable length - be sure to put all of
    // them in. Be sure to handle groups properly.
    while ((reqElem = rule.getOptionalElem(i)) != null)
    {
      if (i > 0)
      {
        sb.append(",");
      }
      emitHasValue(sb, reqElem);
      i++;
    }

    // Close the NOT
    sb.append(")),");
    // Now create the report
    emitValidateReport(sb, rule);
    sb.append(")");
    return sb.toString();
  }

  public static String getValidateExpr(RuntimeElemNode segmentElem,
                                       boolean missingElemsOk)
    throws DesignException
  {
    if (segmentElem.getEdiSyntaxRules() == null)
    {
      return null;
    }

    return getValidateExpr(segmentElem,
                           segmentElem.getEdiSyntaxRules(),
                           missingElemsOk);
  }

  public static String getValidateExpr(RuntimeElemNode segmentElem,
                                       String ruleString,
                                       boolean missingElemsOk)
    throws DesignException
  {
    try
    {
      // Must be paired with the end call in the finally block, so it is closed on every exit path,
      // including exceptions.
      MapElemNode.startCondValidateAllow();
      // Empty tokens are never returned, so "P0102;;R03" parses as two rules.
      StringTokenizer st = new StringTokenizer(ruleString, RULE_SEPARATOR);
      StringBuffer sb = new StringBuffer();
      String ruleToken;
      sb.append("\n");
      sb.append("Concat");
      sb.append("(");
      int i = 0;
      while (st.hasMoreTokens())
      {
        ruleToken = st.nextToken();
        Rule rule = null;
        try
        {
          rule = parseRule(ruleToken, segmentElem);
        }
        catch (DesignException de)
        {
          // Rules that refer to missing elements are skipped if asked
          if (de.getReason() == 110 && missingElemsOk)
          {
            continue;
          }
          throw de;
        }
        sb.append("\n");
        // i counts only the rules emitted, so skipped rules do not produce a leading comma.
        if (i++ > 0)
        {
          sb.append(",");
        }
        switch (rule._type)
        {
          case 'L' :
            sb.append(getCondExpr(rule, LISTCOND));
            break;
          case 'C' :
            sb.append(getCondExpr(rule, false));
            break;
          case 'R' :
            sb.append(getRequiredExpr(rule));
            break;
          case 'P' :
            sb.append(getPairedExpr(rule, false));
            break;
          case 'E' :
            sb.append(getPairedExpr(rule, EXCLUSION));
            break;
          default :
            throw new DesignException(109,
                                      Messages.SyntaxRules_InvalidRuleType + ruleToken);
        }
      }

      sb.append(")");
      // If there were no rules generated - don't return a validate
      // attribute at all. It is OK to have an empty attribute, but
      // there is no need.
      if (sb.toString().equals("\nConcat()"))
      {
        return null;
      }
      return sb.toString();
    }
    catch (DesignException ex)
    {
      // Every design error, including the one from parseRule, is rethrown as reason 109 with the
      // whole rule string. Callers never see reason 110.
      DesignException wrapDe = new DesignException(109,
                                                   Messages.SyntaxRules_54
                                                     + ruleString + "'");
      wrapDe.initCause(ex);
      throw wrapDe;
    }
    finally
    {
      MapElemNode.endCondValidateAllow();
    }
  }
}
