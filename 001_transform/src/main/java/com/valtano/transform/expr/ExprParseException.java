/*
 * Carries a parse error's message together with optional context: a position, the expression text,
 * the holder node and a flag for an invalid element reference. Callers fill this context through
 * the setters after construction, and getMessage and toString add whatever has been set.
 */
package com.valtano.transform.expr;

import com.valtano.base.LoggerSupport;
import com.valtano.utillog.Log;

/**
 * ExprParseException - error found while parsing an expression.
 */

public class ExprParseException extends Exception
{
  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * Stays -1, meaning no known position, unless the two-argument constructor or setPosition
   * supplies one.
   */
  protected int _position = -1;

  protected String _exprText;

  protected ExprHolderNode _exprHolder;

  // Set when the error is an invalid element reference
  private boolean _invalidElemRef;

  public ExprParseException(String message) {
    super(message);
  }

  public ExprParseException(String message, int position) {
    this(message);
    setPosition(position);
  }

  public void setPosition(int position) {
    _position = position;
  }

  public int getPosition() {
    return _position;
  }

  public String getExprText() {
    return _exprText;
  }

  public void setExprText(String exprText) {
    _exprText = exprText;
  }

  public ExprHolderNode getExprHolder() {
    return _exprHolder;
  }

  public void setExprHolder(ExprHolderNode exprHolder) {
    _exprHolder = exprHolder;
  }

  public boolean isInvalidElemRef() {
    return _invalidElemRef;
  }

  public void setInvalidElemRef(boolean invalidElemRef) {
    this._invalidElemRef = invalidElemRef;
  }

  @Override
  public String getMessage() {
    // With no expression text, only the base message is returned; otherwise the localized
    // expression prefix and the text are appended.
    String mess = (super.getMessage() +
    (getExprText() != null ? Messages.ExprParseException_Expression + getExprText() : ""));
    return mess;
  }

  @Override
  public String toString() {
    // Built on getMessage, so when text is set it appears both there and after " text: ".
    String mess = (getMessage() + (getExprHolder() != null ? " exprHolder: "
        + getExprHolder().getIdentifyingPath() : "")) +
        (getExprText() != null ? " text: " + getExprText() : "");
    return mess;
  }

}
