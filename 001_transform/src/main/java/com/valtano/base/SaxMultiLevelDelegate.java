package com.valtano.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.SAXException;

/**
 * Keeps the stack of open elements for a {@link SaxMultiLevelEvents} source, whose elements are
 * nodes of a tree, and starts and ends the elements in between when the source moves to
 * another node of the tree.
 */
public class SaxMultiLevelDelegate
{
    protected SaxMultiLevelEvents _events;

    /** The open elements, outermost first. */
    protected Stack<BaseNode>    _stack = new Stack<BaseNode>();

    public SaxMultiLevelDelegate(SaxMultiLevelEvents events)
    {
        _events = events;
    }

    /**
     * Opens the element of the node: first ends the open elements that do not contain it (a
     * node that is open itself is ended too, to start a new occurrence), then starts the
     * elements from the innermost open ancestor down to the node.
     */
    public void startAndPush(BaseNode node) throws IOException, SAXException
    {
        // The node on top is not its own proper ancestor, so an open node is ended and started
        // again.
        while (!_stack.isEmpty() && !isProperAncestor(_stack.peek(), node))
        {
            _events.doEndElem(_stack.pop());
        }

        List<BaseNode> path = new ArrayList<BaseNode>();
        BaseNode n = node;
        // Climbs to the innermost open element or the root, outermost first: with A open and node
        // C under B under A, the path is B, C.
        while (n != null && (_stack.isEmpty() || n != _stack.peek()))
        {
            path.add(0, n);
            // Nothing above a root is started, even when it has a parent.
            if (n.isRoot())
            {
                break;
            }
            n = n.getParentBaseNode();
        }
        for (BaseNode p : path)
        {
            _events.doStartElem(p);
            _stack.push(p);
        }
    }

    /**
     * Ends open elements: when the node is open, every element down to and including it;
     * otherwise every element that does not contain the node (null ends them all).
     */
    public void endAndPop(BaseNode node) throws IOException, SAXException
    {
        while (!_stack.isEmpty())
        {
            BaseNode top = _stack.peek();
            if (top == node)
            {
                _events.doEndElem(_stack.pop());
                return;
            }
            // Elements that contain the node stay open.
            if (node != null && isProperAncestor(top, node))
            {
                return;
            }
            _events.doEndElem(_stack.pop());
        }
    }

    protected static boolean isProperAncestor(BaseNode ancestor, BaseNode node)
    {
        if (node == null || node.isRoot())
        {
            return false;
        }
        for (BaseNode n = node.getParentBaseNode(); n != null; n = n.getParentBaseNode())
        {
            if (n == ancestor)
            {
                return true;
            }
            // The search stops at the root, so nodes above it never count as ancestors.
            if (n.isRoot())
            {
                break;
            }
        }
        return false;
    }

    public boolean isStackEmpty()
    {
        return _stack.isEmpty();
    }

    public Stack getStack()
    {
        return _stack;
    }
}
