package com.valtano.transform.struct;

import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode
{
  private static final Log       _log             = LoggerSupport.makeLogger();

  /*
   * Compares this (derived) element with the original element and takes over
   * the original's values where this element was not changed; otherwise marks
   * this element as different from the inherited one.
   */
  protected void checkAndSetFromOrig(final ElemNode origElem,
      final ElemNode savedOrig, int compareType,
      final boolean nodeAddedToOrigAndDerived, final boolean doInitialize,
      final TransformCompareTreesContext context)
  {

    // This is guarded so the string concatenation is skipped when debug logging is off.
    if (_log.isDebugEnabled())
    {
      _log.debug("checkAndSet: " + this + " orig: " + origElem + " compare: "
          + compareTypeToString(compareType)
          + (doInitialize
              ? " doInit"
              : "")
          + (nodeAddedToOrigAndDerived
              ? " nodeAddedToBoth"
              : ""));
    }
    // This runs a three-way merge for each property. this is the derived node, origElem is the
    // current original, and savedOrig is the original as it stood at the previous merge. A
    // property is only looked at when orig and derived differ. If savedOrig still equals orig and
    // we are not initializing, the derived side made the change, and the node is flagged as
    // different. Otherwise the original changed: its value is copied in only when the derived
    // value still equals savedOrig (or doInitialize is set), and savedOrig is then moved up to the
    // original's value. modified and different hold a code for the last property that reached each
    // outcome.
    int modified = 0;
    int different = 0;

    // compareType is a bit mask, and each set bit enables one group of properties. Bit 1 is name
    // and namespace. Bit 2 is occurrence, visibility, nullability and element type. Bit 4 is the
    // sequence id, and bit 8 the description. Bit 0x10 covers sizes, types, formats, text,
    // expressions, offsets, delimiters and the EDI properties. Bit 0x1000000 covers inheritsFrom
    // and its copy rule. The groups always run in this order.
    if ((compareType & 1) != 0)
    {
      _log.debug("checkAndSet - name");
      
      // The name is not merged against savedOrig. Any difference in local name or namespace URI
      // replaces the derived name, unless the original's local name is null; then nothing is
      // copied.
      if (origElem.getLocalName() != null
          && (!StringUtils.equals(origElem.getLocalName(), getLocalName()) || !StringUtils
              .equals(origElem.getNamespaceUri(), getNamespaceUri())))
      {

        _log.debug("setting from orig");
        // The name was changed in the orig, just set the orig name
        // into ours.
        boolean retried = false;
        // There are at most two attempts. On the first failure with reason 115, the original's
        // namespace container is added to this node's rep and the loop runs once more. Any other
        // failure, or a second 115, records an item in context._results and breaks, leaving the
        // name unchanged.
        while (true)
        {
          try
          {
            setNameAndNamespaceUri(origElem.getLocalName(), origElem
                .getNamespaceUri());
            // If the retry also fails, modified still holds 10 from the registration step, so
            // modified(0) still runs at the end.
            modified = 5;
            break;
          }
          catch (DesignException ex)
          {
            if (!retried
                && ex.getReason() == 115)
            {
              // Make the orig's namespace container known here and
              // try once more.
              retried = true;
              // The namespace is looked up through the original struct node's holder delegate and
              // rep. Its container is then added to this node's rep, so the retry runs with that
              // container present.
              NamespaceHolderDelegate origNsd = origElem.getStructNode()
                  .getNsHolderDelegate(this);
              XmlRepRuntimeImpl origXmlRep = origElem.getStructNode()
                  .getXmlRepRuntime(null);
              XmlRepRuntimeImpl thisXmlRep = getStructNode().getXmlRepRuntime(
                  null);

              NamespaceNode origNs = origNsd.findNamespaceByUri(origElem
                  .getNamespaceUri(), origXmlRep);
              NamespaceContainerNode nsc = origNs.getNamespaceContainer();

              thisXmlRep.addNamespaceContainer(nsc);
              // The added container is recorded as a status item, together with the namespace URI
              // and the original struct node it came from.
              StatusItemInternal si = (StatusItemInternal)context._results
                  .addItem(2, 25, null);

              si.addNode(nsc);
              si.addDescription(201,
                  Messages.ElemNode_NamespaceURI, origElem.getNamespaceUri());
              si.addNode(origElem.getStructNode());
              modified = 10;
            }
            else
            {
              // The exception is recorded in the results rather than thrown, so the remaining
              // property groups are still merged.
              context._results.addItem(4, 9, ex);
              break;
            }
          }
        }
      }
    }

    if ((compareType & 2) != 0)
    {
      _log.debug("checkAndSet - occurMinTimes");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getOccurMinTimes() != getOccurMinTimes())
      {
        // The branch depends on whether the original moved since the last merge. savedOrig equal
        // to orig means the difference comes from the derived side.
        _log.debug("orig != derived");

        // Example: savedOrig 1, orig 1, derived 3 gives different = 30, because only the derived
        // side moved. savedOrig 1, orig 2, derived 1 sets derived to 2, sets modified = 15 and
        // moves savedOrig to 2. savedOrig 1, orig 2, derived 3 keeps the derived 3 and moves
        // savedOrig to 2, but sets neither modified nor different.
        if (savedOrig.getOccurMinTimes() == origElem.getOccurMinTimes()
            && !doInitialize)
        {

          // This is the "added in both" case. A derived value still at its default counts as
          // untouched, so it takes the original's value instead of flagging a difference. Each
          // property has its own default. Here it is 0; for occurMaxTimes it is 1, visible is
          // true, nullable is false, dataType is 2, strings, references and expressions are null,
          // and the other numbers are 0.
          if (nodeAddedToOrigAndDerived && getOccurMinTimes() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setOccurMinTimes(origElem.getOccurMinTimes());
            modified = 25;
          }
          else
          {
            // different is never reset inside the method. One property that differs on the derived
            // side is enough for the whole node; later properties only change the code.
            different = 30;
          }
        }
        else
        {

          _log.debug("savedOrig != orig");
          // doInitialize forces the original's value even when the derived node had moved away
          // from savedOrig.
          if (savedOrig.getOccurMinTimes() == getOccurMinTimes()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setOccurMinTimes(origElem.getOccurMinTimes());
            modified = 15;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setOccurMinTimes(origElem.getOccurMinTimes());
        }
      }
      _log.debug("checkAndSet - occurMaxTimes");
      if (origElem.getOccurMaxTimes() != getOccurMaxTimes())
      {
        _log.debug("orig != derived");

        if (savedOrig.getOccurMaxTimes() == origElem.getOccurMaxTimes()
            && !doInitialize)
        {

          // A derived maxOccurs of 1 counts as not set here.
          if (nodeAddedToOrigAndDerived && getOccurMaxTimes() == 1)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setOccurMaxTimes(origElem.getOccurMaxTimes());
            modified = 45;
          }
          else
          {
            different = 50;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getOccurMaxTimes() == getOccurMaxTimes()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setOccurMaxTimes(origElem.getOccurMaxTimes());
            modified = 35;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setOccurMaxTimes(origElem.getOccurMaxTimes());
        }
      }

      _log.debug("checkAndSet - isVisible");
      if (origElem.isVisible() != isVisible())
      {
        _log.debug("orig != derived");

        if (savedOrig.isVisible() == origElem.isVisible() && !doInitialize)
        {

          // A node that is still visible counts as not set here.
          if (nodeAddedToOrigAndDerived && isVisible())
          {
            _log.debug("setting from orig2");
            // This node was added in both and was left visible.
            // This is fine.
            setVisible(origElem.isVisible());
            modified = 65;
          }
          else
          {
            different = 70;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.isVisible() == isVisible() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setVisible(origElem.isVisible());
            modified = 55;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setVisible(origElem.isVisible());
        }
      }
      
      _log.debug("checkAndSet - isNullable");
      if (origElem.isNullable() != isNullable())
      {
        _log.debug("orig != derived");

        if (savedOrig.isNullable() == origElem.isNullable() && !doInitialize)
        {

          // A node that is still not nullable counts as not set here.
          if (nodeAddedToOrigAndDerived && !isNullable())
          {
            _log.debug("setting from orig2");
            // This node was added in both and was left not nullable.
            // This is fine.
            setNullable(origElem.isNullable());
            modified = 85;
          }
          else
          {
            different = 90;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.isNullable() == isNullable() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setNullable(origElem.isNullable());
            modified = 75;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setNullable(origElem.isNullable());
        }
      }
      
      _log.debug("checkAndSet - elemType");
      if (origElem.getElemType() != getElemType())
      {
        _log.debug("orig != derived");

        if (savedOrig.getElemType() == origElem.getElemType() && !doInitialize)
        {

          // An element type of 0 counts as not set here.
          if (nodeAddedToOrigAndDerived && getElemType() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and its element type was
            // not set
            setElemType(origElem.getElemType());
            modified = 325;
          }
          else
          {
            different = 330;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getElemType() == getElemType() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setElemType(origElem.getElemType());
            modified = 315;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setElemType(origElem.getElemType());
        }
      }

    }

    if ((compareType & 4) != 0)
    {
      _log.debug("checkAndSet - sequenceId");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getSequenceId(), getSequenceId()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getSequenceId(), origElem
            .getSequenceId())
            && !doInitialize)
        {

          // An unset sequence id is null.
          if (nodeAddedToOrigAndDerived && getSequenceId() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setSequenceId(origElem.getSequenceId());
            modified = 105;
          }
          else
          {
            different = 110;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getSequenceId(), getSequenceId())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setSequenceId(origElem.getSequenceId());
            modified = 95;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setSequenceId(StringUtils.copy(origElem.getSequenceId()));

        }

      }
    }

    if ((compareType & 0x1000000) != 0)
    {
      _log.debug("checkAndSet - inheritsFrom");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!ResourceHelper.equals(origElem.getInheritsFromFile(), getInheritsFromFile()))
      {
        _log.debug("orig != derived");

        if (ResourceHelper.equals(savedOrig.getInheritsFromFile(), origElem
            .getInheritsFromFile())
            && !doInitialize)
        {

          // hasInheritsFrom, not the file value, decides whether the derived node had this set.
          if (nodeAddedToOrigAndDerived && !hasInheritsFrom())
          {
            _log.debug("setting from orig2");
            // This node was added in both and did not have this set, which
            // is allowed
            setInheritsFromFile(origElem.getInheritsFromFile());
            modified = 125;
          }
          else
          {
            different = 130;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (ResourceHelper.equals(savedOrig.getInheritsFromFile(), getInheritsFromFile())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setInheritsFromFile(origElem.getInheritsFromFile());
            modified = 115;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setInheritsFromFile(origElem.getInheritsFromFile());
        }

      }
      // We also have to treat the inheritsFromCopyRule
      _log.debug("checkAndSet - inheritsFromCopyRule");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getAppliedInheritsFromCopyRule() != getAppliedInheritsFromCopyRule())
      {
        _log.debug("orig != derived");

        // Comparisons use the applied copy rule, while the not-set test and the value copied use
        // the rule from getInheritsFromCopyRule.
        if (savedOrig.getAppliedInheritsFromCopyRule() == origElem
            .getAppliedInheritsFromCopyRule()
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived
              && getInheritsFromCopyRule() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value.
            // This is fine. Only check the base set value since otherwise
            // you will get this if the child has been modified.
            setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
            modified = 145;
          }
          else
          {
            different = 150;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getAppliedInheritsFromCopyRule() == getAppliedInheritsFromCopyRule()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
            modified = 135;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
        }
      }
    }

    if ((compareType & 8) != 0)
    {
      _log.debug("checkAndSet - description");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getDescription(), getDescription()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getDescription(), origElem
            .getDescription())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getDescription() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and did not have the description set
            // to anything. This is fine.
            setDescription(origElem.getDescription());
            modified = 165;
          }
          else
          {
            different = 170;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getDescription(), getDescription())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDescription(origElem.getDescription());
            modified = 155;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDescription(StringUtils.copy(origElem.getDescription()));
        }

      }
    }

    if ((compareType & 0x10) != 0)
    {
      _log.debug("checkAndSet - minSize");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getMinSize() != getMinSize())
      {
        _log.debug("orig != derived");

        if (savedOrig.getMinSize() == origElem.getMinSize() && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getMinSize() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setMinSize(origElem.getMinSize());
            modified = 185;
          }
          else
          {
            different = 190;
          }
        }
        else
        {

          _log.debug("savedOrig != orig");
          if (savedOrig.getMinSize() == getMinSize() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setMinSize(origElem.getMinSize());
            modified = 175;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setMinSize(origElem.getMinSize());
        }
      }
      _log.debug("checkAndSet - maxSize");
      if (origElem.getMaxSize() != getMaxSize())
      {
        _log.debug("orig != derived");

        if (savedOrig.getMaxSize() == origElem.getMaxSize() && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getMaxSize() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setMaxSize(origElem.getMaxSize());
            modified = 205;
          }
          else
          {
            different = 210;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getMaxSize() == getMaxSize() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setMaxSize(origElem.getMaxSize());
            modified = 195;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setMaxSize(origElem.getMaxSize());
        }
      }
      _log.debug("checkAndSet - dataType");
      if (origElem.getDataType() != getDataType())
      {
        _log.debug("orig != derived");

        if (savedOrig.getDataType() == origElem.getDataType() && !doInitialize)
        {

          // A derived data type of 2 counts as not set here.
          if (nodeAddedToOrigAndDerived
              && getDataType() == 2)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setDataType(origElem.getDataType());
            modified = 225;
          }
          else
          {
            different = 230;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getDataType() == getDataType() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDataType(origElem.getDataType());
            modified = 215;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDataType(origElem.getDataType());
        }
      }
      _log.debug("checkAndSet - dataFormat");
      if (origElem.getDataFormat() != getDataFormat())
      {
        _log.debug("orig != derived");

        if (savedOrig.getDataFormat() == origElem.getDataFormat()
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived
              && getDataFormat() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setDataFormat(origElem.getDataFormat());
            modified = 245;
          }
          else
          {
            different = 250;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getDataFormat() == getDataFormat() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDataFormat(origElem.getDataFormat());
            modified = 235;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDataFormat(origElem.getDataFormat());
        }
      }
      _log.debug("checkAndSet - decimalPositions");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getDecimalPositions() != getDecimalPositions())
      {
        _log.debug("orig != derived");

        if (savedOrig.getDecimalPositions() == origElem.getDecimalPositions()
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getDecimalPositions() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value.
            // This is fine.
            setDecimalPositions(origElem.getDecimalPositions());
            modified = 265;
          }
          else
          {
            different = 270;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getDecimalPositions() == getDecimalPositions()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDecimalPositions(origElem.getDecimalPositions());
            modified = 255;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDecimalPositions(origElem.getDecimalPositions());
        }
      }
      _log.debug("checkAndSet - repHandlerStruct");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getRepHandlerStruct() != getRepHandlerStruct())
      {
        _log.debug("orig != derived");

        if (savedOrig.getRepHandlerStruct() == origElem.getRepHandlerStruct()
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getRepHandlerStruct() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value.
            // This is fine.
            setRepHandlerStruct(origElem.getRepHandlerStruct());
            modified = 285;
          }
          else
          {
            different = 290;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getRepHandlerStruct() == getRepHandlerStruct()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setRepHandlerStruct(origElem.getRepHandlerStruct());
            modified = 275;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setRepHandlerStruct(origElem.getRepHandlerStruct());
        }
      }

      _log.debug("checkAndSet - groupType");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getGroupType() != getGroupType())
      {
        _log.debug("orig != derived");
        if (savedOrig.getGroupType() == origElem.getGroupType()
            && !doInitialize)
        {
          // A group type of 0 counts as not set here.
          if (nodeAddedToOrigAndDerived && getGroupType() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value.
            // This is fine.
            setGroupType(origElem.getGroupType());
            modified = 305;
          }
          else
          {
            different = 310;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getGroupType() == getGroupType() || doInitialize)
          {

            _log.debug("setting from orig");
            // When the derived group type still equals savedOrig, or we are initializing, the
            // original's group type is taken.
            setGroupType(origElem.getGroupType());
            modified = 295;
          }

          // savedOrig follows the original even when the derived group type is kept, so the next
          // merge compares against the current original.
          savedOrig.setGroupType(origElem.getGroupType());
        }
      }

      _log.debug("checkAndSet - ediElemRef");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getEdiElemRef(), getEdiElemRef()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getEdiElemRef(), origElem
            .getEdiElemRef())
            && !doInitialize)
        {

          // An unset EDI element reference is null.
          if (nodeAddedToOrigAndDerived && getEdiElemRef() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and was not set to the restricted
            // value. This is fine.
            setEdiElemRef(origElem.getEdiElemRef());
            modified = 345;
          }
          else
          {
            different = 350;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getEdiElemRef(), getEdiElemRef())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // When the derived reference still equals savedOrig, or we are initializing, the
            // original's reference is taken.
            setEdiElemRef(origElem.getEdiElemRef());
            modified = 335;
          }

          // savedOrig follows the original even when the derived reference is kept.
          savedOrig.setEdiElemRef(StringUtils.copy(origElem.getEdiElemRef()));
        }

      }

      _log.debug("checkAndSet - ignoreInheritedAdditions");
      if (origElem.isIgnoreInheritedAdditions() != isIgnoreInheritedAdditions())
      {
        _log.debug("orig != derived");

        if (savedOrig.isIgnoreInheritedAdditions() == origElem
            .isIgnoreInheritedAdditions()
            && !doInitialize)
        {

          // An ignoreInheritedAdditions flag that is still false counts as not set.
          if (nodeAddedToOrigAndDerived && !isIgnoreInheritedAdditions())
          {
            _log.debug("setting from orig2");
            // This node was added in both and the ignoreInheritedAdditions flag
            // was not used. This is fine.
            setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
            modified = 365;
          }
          else
          {
            different = 370;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.isIgnoreInheritedAdditions() == isIgnoreInheritedAdditions()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
            modified = 355;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
        }
      }
      
      // Compare the text fields
      for (int i = 0; i <= 5; i++)
      {
        // Text slots are indexes 0 to 5. The codes add 10000 per index so each slot keeps its own
        // code: index 3 gives 30385 when set from the original in the added-in-both case, 30390
        // when different, and 30375 when set after the original changed.
        if (_log.isDebugEnabled())
        {
          _log.debug("checkAndSet - " + getTextName(i));
        }
        if (!StringUtils.equals(origElem.getText(i), getText(i)))
        {
          _log.debug("orig != derived");
          if (StringUtils.equals(savedOrig.getText(i), origElem
              .getText(i))
              && !doInitialize)
          {
            // The same merge rule applies as for the named properties; an unset text slot is null.
            if (nodeAddedToOrigAndDerived && getText(i) == null)
            {
              _log.debug("setting from orig2");
              setText(i, origElem.getText(i));
              modified = 385 + 10000 * i;
            }
            else
            {
              different = 390 + 10000 * i;
            }
          }
          else
          {
            _log.debug("savedOrig != orig");
            if (StringUtils.equals(savedOrig.getText(i), getText(i))
                || doInitialize)
            {
              _log.debug("setting from orig");
              setText(i, origElem.getText(i));
              modified = 375 + 10000 * i;
            }
            // savedOrig follows the original's text even when the derived text is kept, so the
            // next merge compares against the current original.
            savedOrig
                .setText(i, StringUtils.copy(origElem.getText(i)));
          }
        }
      }

      _log.debug("checkAndSet - templateAnchor");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getTemplateAnchor(), getTemplateAnchor()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getTemplateAnchor(), origElem
            .getTemplateAnchor())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getTemplateAnchor() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and did not have the template anchor
            // set
            // which is allowed
            setTemplateAnchor(origElem.getTemplateAnchor());
            modified = 405;
          }
          else
          {
            different = 410;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getTemplateAnchor(),
              getTemplateAnchor())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setTemplateAnchor(origElem.getTemplateAnchor());
            modified = 395;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig
              .setTemplateAnchor(StringUtils.copy(origElem.getTemplateAnchor()));
        }
      }
      _log.debug("checkAndSet - xpathName");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getXpathName(), getXpathName()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getXpathName(), origElem.getXpathName())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getXpathName() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both, and this element is not set
            // which is allowed
            setXpathName(origElem.getXpathName());
            modified = 425;
          }
          else
          {
            different = 430;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getXpathName(), getXpathName())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setXpathName(origElem.getXpathName());
            modified = 415;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setXpathName(StringUtils.copy(origElem.getXpathName()));
        }
      }

      _log.debug("checkAndSet - exprs");
      // The count comes from this node, but the same index i is used on origElem and savedOrig
      // too. So all three are expected to have the same expression slots.
      int len = getExprCount();
      for (int i = 0; i < len; i++)
      {
        if (_log.isDebugEnabled())
        {
          _log.debug("checkAndSet - expr: " + getExprNames()[i]);
        }
        // The derived node may not have been modified, but we have to check
        // anyway
        if (!isExprSameAsOther(i, origElem, 0))
        {
          _log.debug("orig != derived");

          // This asks whether the original's expression still matches savedOrig, that is, whether
          // the original is unchanged since the last merge. If it is, the derived side made the
          // change.
          if (origElem.isExprSameAsOther(i, savedOrig,
              1)
              && !doInitialize)
          {

            if (nodeAddedToOrigAndDerived && getExpr(i) == null)
            {
              _log.debug("setting from orig2");
              // This node was added in both and was not set to the restricted
              // value. This is fine.
              alignExprWithOther(i, origElem, context._exprFixupInfoList);
              modified = 445;
            }
            else
            {
              different = 450;
            }
          }
          else
          {
            _log.debug("savedOrig != orig");

            // A derived expression that still matches savedOrig was not edited on the derived
            // side, so the original's expression may replace it.
            if (isExprSameAsOther(i, savedOrig, 1)
                || doInitialize)
            {

              _log.debug("setting from orig");
              // The derived node has not been modified from the saved original
              // (or we are initializing), this means that we need to set
              // the orig value (even if matches the parent value)
              alignExprWithOther(i, origElem, context._exprFixupInfoList);
              modified = 435;
            }

            // We need to keep track of this since the current original
            // children are really derived. Put it at the end since it has
            // no effect on derived node.
            savedOrig.alignExprWithOther(i, origElem, context._exprFixupInfoList);
          }
        }
      }

      _log.debug("checkAndSet - startOffset");
      if (origElem.getStartOffset() != getStartOffset())
      {
        _log.debug("orig != derived");

        if (savedOrig.getStartOffset() == origElem.getStartOffset()
            && !doInitialize)
        {

          // A start offset of 0 counts as not set.
          if (nodeAddedToOrigAndDerived && getStartOffset() == 0)
          {
            _log.debug("setting from orig2");
            // The start offset was added and was not set to anything
            setStartOffset(origElem.getStartOffset());
            modified = 465;
          }
          else
          {
            different = 470;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getStartOffset() == getStartOffset() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setStartOffset(origElem.getStartOffset());
            modified = 455;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setStartOffset(origElem.getStartOffset());
        }
      }
      _log.debug("checkAndSet - column");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getColumn() != getColumn())
      {
        _log.debug("orig != derived");

        if (savedOrig.getColumn() == origElem.getColumn() && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getColumn() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and the column flag
            // was not used. This is fine.
            setColumn(origElem.getColumn());
            modified = 485;
          }
          else
          {
            different = 490;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getColumn() == getColumn() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setColumn(origElem.getColumn());
            modified = 475;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setColumn(origElem.getColumn());
        }
      }
      _log.debug("checkAndSet - delimInitator");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getDelimInitiator(), getDelimInitiator()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getDelimInitiator(), origElem.getDelimInitiator())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getDelimInitiator() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and did not have the initiator
            // set
            // which is allowed
            setDelimInitiator(origElem.getDelimInitiator());
            modified = 505;
          }
          else
          {
            different = 510;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getDelimInitiator(),
              getDelimInitiator())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDelimInitiator(origElem.getDelimInitiator());
            modified = 495;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDelimInitiator(origElem.getDelimInitiator());
        }
      }
      _log.debug("checkAndSet - delimIncludeInitator");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.isDelimIncludeInitiator() != isDelimIncludeInitiator())
      {
        _log.debug("orig != derived");

        if (savedOrig.isDelimIncludeInitiator() == origElem
            .isDelimIncludeInitiator()
            && !doInitialize)
        {
          // An include-initiator flag that is still false counts as not set.
          if (nodeAddedToOrigAndDerived && !isDelimIncludeInitiator())
          {
            _log.debug("setting from orig2");
            // This node was added in both and the include initiator flag
            // was not used. This is fine.
            setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
            modified = 525;
          }
          else
          {
            different = 530;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.isDelimIncludeInitiator() == isDelimIncludeInitiator()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
            modified = 515;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
        }
      }
      _log.debug("checkAndSet - delimTerminator");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getDelimTerminator(), getDelimTerminator()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getDelimTerminator(),
            origElem.getDelimTerminator())
            && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDelimTerminator() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and did not have the terminator
            // set
            // which is allowed
            setDelimTerminator(origElem.getDelimTerminator());
            modified = 545;
          }
          else
          {
            different = 550;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getDelimTerminator(),
              getDelimTerminator())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDelimTerminator(origElem.getDelimTerminator());
            modified = 535;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDelimTerminator(origElem.getDelimTerminator());
        }
      }
      _log.debug("checkAndSet - delimIncludeInitator");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.isDelimIncludeTerminator() != isDelimIncludeTerminator())
      {
        _log.debug("orig != derived");

        if (savedOrig.isDelimIncludeTerminator() == origElem
            .isDelimIncludeTerminator()
            && !doInitialize)
        {

          // An include-terminator flag that is still false counts as not set.
          if (nodeAddedToOrigAndDerived && !isDelimIncludeTerminator())
          {
            _log.debug("setting from orig2");
            // This node was added in both and the include terminator flag
            // was not used. This is fine.
            setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
            modified = 565;
          }
          else
          {
            different = 570;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.isDelimIncludeTerminator() == isDelimIncludeTerminator()
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
            modified = 555;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig
              .setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
        }
      }
      _log.debug("checkAndSet - delimRelease");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getDelimRelease(), getDelimRelease()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getDelimRelease(),
            origElem.getDelimRelease())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getDelimRelease() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and the release character
            // was not set. This is fine.
            setDelimRelease(origElem.getDelimRelease());
            modified = 585;
          }
          else
          {
            different = 590;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getDelimRelease(),
              getDelimRelease())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setDelimRelease(origElem.getDelimRelease());
            modified = 575;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setDelimRelease(origElem.getDelimRelease());
        }
      }
      _log.debug("checkAndSet - ediSyntaxRules");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (!StringUtils.equals(origElem.getEdiSyntaxRules(), getEdiSyntaxRules()))
      {
        _log.debug("orig != derived");

        if (StringUtils.equals(savedOrig.getEdiSyntaxRules(),
            origElem.getEdiSyntaxRules())
            && !doInitialize)
        {

          if (nodeAddedToOrigAndDerived && getEdiSyntaxRules() == null)
          {
            _log.debug("setting from orig2");
            // This node was added in both and the syntax rules
            // were not set. This is fine.
            setEdiSyntaxRulesNoValidate(origElem.getEdiSyntaxRules());
            modified = 605;
          }
          else
          {
            different = 610;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (StringUtils.equals(savedOrig.getEdiSyntaxRules(),
              getEdiSyntaxRules())
              || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setEdiSyntaxRulesNoValidate(origElem.getEdiSyntaxRules());
            modified = 595;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setEdiSyntaxRulesNoValidate(StringUtils.copy(origElem.getEdiSyntaxRules()));
        }
      }
      _log.debug("checkAndSet - ediElemType");
      // The derived node may not have been modified, but we have to check
      // anyway
      if (origElem.getEdiElemType() != getEdiElemType())
      {
        _log.debug("orig != derived");

        if (savedOrig.getEdiElemType() == origElem.getEdiElemType()
            && !doInitialize)
        {

          // An EDI element type of 0 counts as not set here.
          if (nodeAddedToOrigAndDerived
              && getEdiElemType() == 0)
          {
            _log.debug("setting from orig2");
            // This node was added in both and the EDI element type
            // was not set. This is fine.
            setEdiElemType(origElem.getEdiElemType());
            modified = 625;
          }
          else
          {
            different = 630;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          if (savedOrig.getEdiElemType() == getEdiElemType() || doInitialize)
          {

            _log.debug("setting from orig");
            // The derived node has not been modified from the saved original
            // (or we are initializing), this means that we need to set
            // the orig value (even if matches the parent value)
            setEdiElemType(origElem.getEdiElemType());
            modified = 615;
          }

          // We need to keep track of this since the current original
          // children are really derived. Put it at the end since it has
          // no effect on derived node.
          savedOrig.setEdiElemType(origElem.getEdiElemType());
        }
      }
      // This flag is copied from the original whenever bit 0x10 is set, with no savedOrig check. A
      // derived value of its own therefore never survives a merge, and copying it never sets
      // modified.
      setJavaFlatSubclassRoot(origElem.isJavaFlatSubclassRoot());

    }
    // modified(0) runs once, however many properties were taken from the original. The code in
    // modified only shows up in the _testLogModified output.
    if (modified > 0)
    {
      // When this flag is set, the output goes to standard out and not to the logger.
      if (_testLogModified)
      {
        System.out.println("derivedSetOrig: " + modified + " der: "
            + Util.thisId(this) + " orig: " + Util.thisId(origElem));
      }
      modified(0);
    }
    // This must be read before the flag is reset below. A node that is new in the child and
    // already marked different stays marked, even when no property differed in this pass.
    if (isDifferentFromInherited() && isNewInChild())
    {
      different = 650;
    }

    // Only whether different is above zero matters. One differing property, or the new-in-child
    // case, marks the node different from inherited; otherwise the flag is cleared.
    setDifferentFromInherited(different > 0, context._condValOptions);

  }

}
