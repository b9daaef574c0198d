/*
 * Base for views whose result rows mix columns read by SQL with columns computed in Java.
 * Subclasses fill the alias lists and override getColumnValue. transformRow then builds each
 * output row in resultColumns order, copying query values by position and computing the rest from
 * the query columns listed in paramsColumns. When no calculated columns are registered, rows pass
 * through unchanged, getColumnsList returns null and any non-null order by is allowed.
 */
package ru.fentetec.platform.business.runtime.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import ru.fentetec.platform.business.runtime.core.lib;
import ru.fentetec.platform.business.runtime.type.BaseRef;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public abstract class AbstractViewImpl implements IView {

    /**
     * Output column order; transformRow produces one slot per entry.
     */
    protected final List< String > resultColumns = new ArrayList<>();
    /**
     * Columns the SQL returns, in the same order as the values of each raw row, so indexOf gives
     * the row position.
     */
    protected final List< String > queryColumns = new ArrayList<>();
    /**
     * Maps a calculated alias to the positions in queryColumns of its inputs; a non-empty map
     * switches on all calculated-column handling.
     */
    protected final Map< String, List< Integer > > paramsColumns = new HashMap<>();
    /**
     * Calculated aliases whose BaseRef result is replaced by its id.
     */
    protected final List< String > calculatedRefs = new ArrayList<>();
    /**
     * Calculated aliases with a Number result, mapped to the text passed to lib.counter.
     */
    protected final Map< String, String > calculatedColls = new HashMap<>();

    @Override
    public Object[] transformRow( Object[] currentRow ) {
        if ( !isCalculateColumnsPresence() ) {
            return currentRow;
        }
        Object[] calculatedRow = new Object[ resultColumns.size() ];
        int i = 0;
        for ( String alias : resultColumns ) {
            Object obj = null;
            if ( queryColumns.contains( alias ) ) {
                obj = currentRow[ queryColumns.indexOf( alias ) ];
            } else if ( paramsColumns.containsKey( alias ) ) {
                obj = calculateColumnValue( currentRow, calculatedRow, alias );
            }
            // A null value leaves the slot untouched, so a companion marker already written by
            // calculateColumnValue for an earlier column is kept.
            if ( obj != null ) {
                calculatedRow[ i ] = obj;
            }
            i++;
        }
        return calculatedRow;
    }

    @Override
    public String getColumnsList() {
        if ( isCalculateColumnsPresence() && !queryColumns.isEmpty() ) {
            // Example: queryColumns ID and NAME give "ID, NAME", the query's own column list
            // without calculated columns.
            return String.join( ", ", queryColumns );
        }
        return null;
    }

    @Override
    public boolean canUseOrderBy( String orderBy ) {
        if ( orderBy == null ) {
            return false;
        }
        if ( isCalculateColumnsPresence() && !queryColumns.isEmpty() ) {
            // Each item is trimmed and cut at its first space, so "A DESC, B" gives A and B.
            // Leading and trailing spaces around an item are ignored.
            List< String > orderedColumns = Arrays.asList( orderBy.split( "," ) )
                    .stream()
                        .map( s -> s.trim().split( " " )[ 0 ] )
                        .collect( Collectors.toList() );
            // Sorting is allowed only when every ordered column comes from the query, because
            // calculated columns do not exist in SQL; names are compared case-sensitively.
            return orderedColumns.stream().allMatch( queryColumns::contains );
        }
        return true;
    }

    /**
     * Hook for subclasses; the base returns null, which leaves calculated slots empty.
     */
    protected Object getColumnValue( String alias, Object[] params ) {
        return null;
    }

    /**
     * Example: positions [0, 2] give {row[0], row[2]}; the AtomicInteger is only a counter that
     * the lambda is allowed to change.
     */
    private Object[] getParams( String alias, Object[] currentRow ) {
        List< Integer > paramPos = paramsColumns.get( alias );
        Object[] params = new Object[ paramPos.size() ];
        AtomicInteger cnt = new AtomicInteger( 0 );
        paramPos.forEach( p -> {
            int idx = cnt.getAndIncrement();
            params[ idx ] = currentRow[ paramPos.get( idx ) ];
        } );
        return params;
    }

    @Override
    public Object getValue( String alias, Object[] params ) {
        return getColumnValue( alias, params );
    }

    private boolean isCalculateColumnsPresence() {
        return !paramsColumns.isEmpty();
    }

    private Object calculateColumnValue( Object[] currentRow, Object[] calculatedRow, String alias ) {
        Object obj = getColumnValue( alias, getParams( alias, currentRow ) );
        // Companion column name, e.g. "REFOWNER" gives "C_OWNER"; every "REF" in the alias is
        // replaced.
        String commonColumnAlias = alias.replace( "REF", "C_" );
        if ( calculatedRefs.contains( alias ) && obj instanceof BaseRef ) {
            // The calculated slot receives the id, and the companion slot gets "" when the id is
            // null or "(***)" otherwise.
            obj = ( ( BaseRef ) obj ).getId();
            if ( resultColumns.contains( commonColumnAlias ) ) {
                calculatedRow[ resultColumns.indexOf( commonColumnAlias ) ] = ( obj == null ? "" : "(***)" );
            }
        } else if ( calculatedColls.containsKey( alias ) && ( obj instanceof ru.fentetec.platform.core.runtime.type.Number ) ) {
            if ( resultColumns.contains( commonColumnAlias ) ) {
                // The marker depends on cnt after lib.counter: "{***}" when it is positive,
                // "{...}" otherwise.
                ru.fentetec.platform.core.runtime.type.Number cnt = new ru.fentetec.platform.core.runtime.type.Number( 1 );
                lib.counter( ( ru.fentetec.platform.core.runtime.type.Number ) obj, new Varchar2( calculatedColls.get( alias ) ), cnt );
                calculatedRow[ resultColumns.indexOf( commonColumnAlias ) ] = ( cnt.getIntValue() > 0 ) ? "{***}" : "{...}";
            }
        }
        return obj;
    }

    @Override
    public boolean isCalculatedColumn( String columnName ) {
        return paramsColumns.containsKey( columnName );
    }

    @Override
    public String getParamAliases( String columnName ) {
        if ( !isCalculatedColumn( columnName ) ) {
            return columnName;
        }
        List< Integer > indexes = paramsColumns.get( columnName );
        if ( indexes.isEmpty() ) {
            return columnName;
        }
        // Example: indexes [0, 2] over queryColumns ID, NAME, OWNER give "ID,OWNER".
        return indexes.stream()
                .map( queryColumns::get )
                .collect( Collectors.joining( "," ) );
    }
}
