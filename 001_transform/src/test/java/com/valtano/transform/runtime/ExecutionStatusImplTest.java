/*
 * Tests the execution status against a runtime that is only a dynamic proxy giving default
 * answers, so no engine runs. Items are added either by severity and code or as built status
 * items. The tests check how the overall severity rises, how removing a causing activity
 * recomputes it, and how items are placed in the open major and child sections. They also check
 * what executionTerminated keeps and counts, how merging skips items already present, and the text
 * toString gives.
 */
package com.valtano.transform.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.MajorSection;
import org.talend.transform.runtime.api.Section;
import org.xml.sax.helpers.LocatorImpl;

public class ExecutionStatusImplTest
{
    private static ExecutionStatusImpl newStatus()
    {
        // Every interface call answers with the default for its return type: false, zero, or null
        // for objects and void. equals and hashCode instead follow identity, so the proxy at least
        // equals itself.
        Object runtime = Proxy.newProxyInstance(RuntimeEngineInternal.class.getClassLoader(),
            new Class[] { RuntimeEngineInternal.class }, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (method.getName().equals("equals"))
                    return proxy == args[0];
                if (method.getName().equals("hashCode"))
                    return System.identityHashCode(proxy);
                if (type == boolean.class)
                    return false;
                if (type.isPrimitive() && type != void.class)
                    return 0;
                return null;
            });
        return new ExecutionStatusImpl((RuntimeEngineInternal)runtime);
    }

    private static StatusItemInternal item(ExecutionStatusImpl es, int severity, int line)
    {
        // Code 4 and column 1 are fixed, so the items of a test differ only in severity and line.
        StatusItemInternal item = es.createStatusItem();
        item.setSeverity(severity);
        item.setCode(4);
        item.setLineNumber(line);
        item.setColumnNumber(1);
        return item;
    }

    private static LocatorImpl at(int line)
    {
        // Locator for the line where a section starts, with the column fixed at 1.
        LocatorImpl loc = new LocatorImpl();
        loc.setLineNumber(line);
        loc.setColumnNumber(1);
        return loc;
    }

    @Test
    public void overallSeverityOnlyRisesAndInfoCountsAsOk()
    {
        ExecutionStatusImpl es = newStatus();
        assertTrue(es.isOK());
        // With nothing added, the item list is null, not empty.
        assertNull(es.getItems());

        es.addItem(IStatus.INFO, 4);
        assertTrue(es.isOK());

        es.addItem(IStatus.ERROR, 4);
        es.addItem(IStatus.WARNING, 4);
        assertEquals(IStatus.ERROR, es.getOverallSeverity());
        assertFalse(es.isOK());
        assertEquals(3, es.getItems().size());
        // The INFO item is left out of the non-info items.
        assertEquals(2, es.getNonInfoItems().size());
        // Sequence numbers follow the order of adding, from 1
        assertEquals(3, ((StatusItemInternal)es.getItem(2)).getSequenceNumber());
    }

    @Test
    public void removingAnActivityRecomputesTheSeverity()
    {
        ExecutionStatusImpl es = newStatus();
        // The error is added while activity 7 is causing, and the warning under activity 0, so
        // only the error is tied to 7.
        es.setCausingActivity(7);
        es.addItem(IStatus.ERROR, 4);
        es.setCausingActivity(0);
        es.addItem(IStatus.WARNING, 4);

        // Only the error tied to 7 is removed, so the overall severity falls back from ERROR to
        // WARNING.
        es.removeCausingActivity(7);

        assertEquals(1, es.getItems().size());
        assertEquals(IStatus.WARNING, es.getOverallSeverity());
    }

    @Test
    public void itemsGoToTheLastSectionStartingOnOrBeforeThem()
    {
        ExecutionStatusImpl es = newStatus();
        es.pushMajorSection("ISA", at(1));
        SectionInternal first = es.pushSection("ST", at(3));
        es.addItem(item(es, IStatus.ERROR, 5));
        es.popSection();
        SectionInternal second = es.pushSection("ST", at(10));
        es.addItem(item(es, IStatus.WARNING, 2));

        MajorSection major = (MajorSection)es.getSection();
        assertSame(major, first.getEnclosingSection());
        assertEquals(1, first.getStatusItems().size());
        assertNull(second.getStatusItems());
        // The item on line 2 is before both child sections
        assertEquals(1, major.getStatusItems().size());
        // The second child pushed under the major section has position 2.
        assertEquals(2, second.getPosition());
        // An item in a child raises the severity of the enclosing section
        assertEquals(IStatus.ERROR, major.getOverallSeverity());

        es.executionTerminated();

        // Empty plain sections are dropped, after being counted
        assertEquals(2, major.getChildSectionCount());
        // The error (code 4, not a structure validation code) rejects its section
        assertEquals(1, major.getRejectOtherValidationCount());
        assertEquals(0, major.getRejectStructureValidationCount());
        assertEquals(1, major.getSections().size());
        Section kept = major.getSections().get(0);
        // The kept section is the very object that the push returned.
        assertSame(first, kept);
    }

    @Test
    public void mergingSkipsEveryItemAlreadyHereAndAnEmptyStatusFindsAllItemsAdded()
    {
        ExecutionStatusImpl es = newStatus();
        es.addItem(item(es, IStatus.ERROR, 1));
        es.addItem(item(es, IStatus.ERROR, 2));
        ExecutionStatusImpl other = newStatus();
        other.addItem(item(other, IStatus.WARNING, 3));
        other.addItem(item(other, IStatus.ERROR, 1));
        other.addItem(item(other, IStatus.ERROR, 2));

        es.add(other);

        assertEquals(3, es.getItems().size());
        // A new status holds nothing, so all three items of es count as added.
        assertEquals(3, newStatus().getAddedItems(es).getItems().size());
    }

    @Test
    public void toStringGivesTheOverallSeverityThenTheNumberedItems()
    {
        ExecutionStatusImpl es = newStatus();
        es.addItem(IStatus.WARNING, 4);
        es.addItem(IStatus.ERROR, 4);

        String text = es.toString();

        // The text opens with the overall severity, ERROR here even though the warning came first,
        // and then lists the items numbered from 1 in the order they were added.
        assertTrue(text.startsWith(Messages.ExecutionStatusImpl_Overall
            + ExecutionStatusImpl.severityToString(IStatus.ERROR)), text);
        int first = text.indexOf("1: " + ExecutionStatusImpl.severityToString(IStatus.WARNING));
        int second = text.indexOf("2: " + ExecutionStatusImpl.severityToString(IStatus.ERROR));
        assertTrue(first > 0 && second > first, text);
        // Severity 64 maps to the command word fatal.
        assertEquals("fatal", ExecutionStatusImpl.severityToCommandString(64));
    }
}
