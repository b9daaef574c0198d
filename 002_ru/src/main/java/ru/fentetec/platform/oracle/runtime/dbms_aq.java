/*
 * Models Oracle's DBMS_AQ package as Java types that hold option and property values in the
 * platform's runtime types and turn them into Oracle JDBC AQ driver objects. Static constants such
 * as remove, next_message or on_commit name the allowed settings. Each options or properties
 * object owns fresh value instances seeded from those constants. Their assign methods copy values
 * in, or reset every field to its default when given null. getValue on the dequeue options,
 * enqueue options, message properties and agent records builds a new driver object from the
 * current fields on every call.
 */
package ru.fentetec.platform.oracle.runtime;

import java.sql.SQLException;

import oracle.jdbc.aq.AQAgent;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQDequeueOptions.DequeueMode;
import oracle.jdbc.aq.AQDequeueOptions.NavigationOption;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQFactory;
import oracle.jdbc.aq.AQMessageProperties;
import oracle.jdbc.aq.AQMessageProperties.MessageState;
import oracle.sql.STRUCT;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class dbms_aq extends Package {

    /**
     * Default for MAXIMUMBUFFERLENGTH in DEQUEUE_OPTIONS_T, both at construction and when assign
     * receives null; options objects copy its int value rather than sharing this instance.
     */
    public final static Number default_max_payload_length = new Number(67108787);

    public final static Varchar2 typeName = new Varchar2("CLOB");

    /**
     * Each constant wraps the driver's matching dequeue mode. The value is mutable, so each options
     * object holds its own instance and assign changes only that instance.
     */
    public static final class DEQUEUE_MODE_VALUE {
        public static final DEQUEUE_MODE_VALUE BROWSE = new DEQUEUE_MODE_VALUE(AQDequeueOptions.DequeueMode.BROWSE);
        public static final DEQUEUE_MODE_VALUE LOCKED = new DEQUEUE_MODE_VALUE(AQDequeueOptions.DequeueMode.LOCKED);
        public static final DEQUEUE_MODE_VALUE REMOVE = new DEQUEUE_MODE_VALUE(AQDequeueOptions.DequeueMode.REMOVE);
        public static final DEQUEUE_MODE_VALUE REMOVE_NODATA = new DEQUEUE_MODE_VALUE(AQDequeueOptions.DequeueMode.REMOVE_NODATA);

        private DequeueMode value = null;

        private DEQUEUE_MODE_VALUE(DequeueMode mode) {
            setValue(mode);
        }

        private void setValue(DequeueMode value) {
            this.value = value;
        }

        public DequeueMode getValue() {
            return value;
        }

        /**
         * Copies only the wrapped driver mode. The receiver keeps its own identity.
         */
        public void assign(DEQUEUE_MODE_VALUE other) {
            setValue(other.getValue());
        }

    }

    /**
     * Lowercase aliases matching the DBMS_AQ constant names; they are the very same shared
     * instances as the class constants, so they serve as sources for assign and as seeds for new
     * values.
     */
    public final static DEQUEUE_MODE_VALUE browse = DEQUEUE_MODE_VALUE.BROWSE;
    public final static DEQUEUE_MODE_VALUE locked = DEQUEUE_MODE_VALUE.LOCKED;
    public final static DEQUEUE_MODE_VALUE remove = DEQUEUE_MODE_VALUE.REMOVE;
    public final static DEQUEUE_MODE_VALUE remove_nodata = DEQUEUE_MODE_VALUE.REMOVE_NODATA;

    /**
     * Wraps a driver navigation option the same way DEQUEUE_MODE_VALUE wraps a dequeue mode: an
     * options object holds its own copy, and assign replaces only the wrapped option.
     */
    public static final class NAVIGATION_VALUE {
        public static final NAVIGATION_VALUE FIRST_MESSAGE = new NAVIGATION_VALUE(AQDequeueOptions.NavigationOption.FIRST_MESSAGE);
        public static final NAVIGATION_VALUE NEXT_MESSAGE = new NAVIGATION_VALUE(AQDequeueOptions.NavigationOption.NEXT_MESSAGE);
        public static final NAVIGATION_VALUE NEXT_TRANSACTION = new NAVIGATION_VALUE(AQDequeueOptions.NavigationOption.NEXT_TRANSACTION);

        private NavigationOption value = null;

        private NAVIGATION_VALUE(NavigationOption navigation) {
            setValue(navigation);
        }

        private void setValue(NavigationOption value) {
            this.value = value;
        }

        public NavigationOption getValue() {
            return value;
        }

        public void assign(NAVIGATION_VALUE other) {
            setValue(other.getValue());
        }

    }

    public final static NAVIGATION_VALUE first_message = NAVIGATION_VALUE.FIRST_MESSAGE;
    public final static NAVIGATION_VALUE next_message = NAVIGATION_VALUE.NEXT_MESSAGE;
    public final static NAVIGATION_VALUE next_transaction = NAVIGATION_VALUE.NEXT_TRANSACTION;

    /**
     * FOREVER stores -1 and NO_WAIT stores 0; getValue hands the int unchanged to
     * AQDequeueOptions.setWait.
     */
    public static final class DEQUEUE_WAIT_VALUE {
        public static final DEQUEUE_WAIT_VALUE FOREVER = new DEQUEUE_WAIT_VALUE(-1);
        public static final DEQUEUE_WAIT_VALUE NO_WAIT = new DEQUEUE_WAIT_VALUE(0);

        private int value = 0;

        private DEQUEUE_WAIT_VALUE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Takes the Number's int value. Any wait in seconds can be stored in an options object's
         * own wait this way, for example 30 for a 30-second wait.
         */
        public void assign(Number other) {
            this.value = other.getIntValue();
        }

        /**
         * Copies the int directly, so a wait set from a Number on one options object carries over
         * to another.
         */
        public void assign(DEQUEUE_WAIT_VALUE other) {
            this.value = other.value;
        }
    }

    public final static DEQUEUE_WAIT_VALUE forever = DEQUEUE_WAIT_VALUE.FOREVER;
    public final static DEQUEUE_WAIT_VALUE no_wait = DEQUEUE_WAIT_VALUE.NO_WAIT;

    /**
     * Dequeue options with these defaults: ON_COMMIT visibility, REMOVE mode, NEXT_MESSAGE
     * navigation, wait -1, maximum buffer length 67108787, BUFFERED delivery filter, message-id
     * retrieval off, and null-valued strings and raw. Fields are final, so changes go through each
     * field's own assign.
     */
    public static final class DEQUEUE_OPTIONS_T {

        /**
         * Each field is a new instance built from a constant's value, so assigning into it never
         * alters the shared constant.
         */
        public final VISIBLITY_OPTION_VALUE VISIBILITY = new VISIBLITY_OPTION_VALUE(on_commit.getValue());
        public final Varchar2 CONSUMER_NAME = Null.toVarchar2();
        public final Varchar2 TRANSFORMATION = Null.toVarchar2();
        public final DEQUEUE_MODE_VALUE DEQUEUE_MODE = new DEQUEUE_MODE_VALUE(remove.getValue());
        public final NAVIGATION_VALUE NAVIGATION = new NAVIGATION_VALUE(next_message.getValue());
        public final DEQUEUE_WAIT_VALUE WAIT = new DEQUEUE_WAIT_VALUE(forever.getValue());
        public final Varchar2 CORRELATION = Null.toVarchar2();
        public final Raw MSGID = Null.toRaw();
        public final Number MAXIMUMBUFFERLENGTH = new Number(default_max_payload_length.getIntValue());
        public final DELIVERY_VALUE DELIVERY_FILTER = new DELIVERY_VALUE(buffered.value);
        public final Varchar2 CONDITION = Null.toVarchar2();
        public final Boolean RETRIEVEMESSAGEID = new Boolean(false);

        /**
         * Builds a fresh AQDequeueOptions on every call by passing each field to its driver
         * setter, so later changes to this object do not reach a driver object already returned.
         * If any setter throws SQLException, the trace is printed and null is returned, so callers
         * must check for null.
         */
        public AQDequeueOptions getValue() {

            AQDequeueOptions DEQUEUE_OPTIONS = new AQDequeueOptions();

            {
                try {
                    // Visibility and delivery filter are resolved through Enum.valueOf on the
                    // stored name. That throws IllegalArgumentException, not SQLException, when
                    // the driver enum has no constant of that name, so this catch does not handle
                    // it.
                    DEQUEUE_OPTIONS.setVisibility(VISIBILITY.getDequeueOptionsValue());
                    DEQUEUE_OPTIONS.setConsumerName(CONSUMER_NAME.getValue());
                    DEQUEUE_OPTIONS.setTransformation(TRANSFORMATION.getValue());
                    DEQUEUE_OPTIONS.setDequeueMode(DEQUEUE_MODE.getValue());
                    DEQUEUE_OPTIONS.setNavigation(NAVIGATION.getValue());
                    DEQUEUE_OPTIONS.setWait(WAIT.getValue());
                    DEQUEUE_OPTIONS.setCorrelation(CORRELATION.getValue());
                    DEQUEUE_OPTIONS.setDequeueMessageId(MSGID.getValue());
                    DEQUEUE_OPTIONS.setMaximumBufferLength(MAXIMUMBUFFERLENGTH.getIntValue());
                    DEQUEUE_OPTIONS.setDeliveryFilter(DELIVERY_FILTER.getDeliveryFilterValue());
                    DEQUEUE_OPTIONS.setCondition(CONDITION.getValue());
                    DEQUEUE_OPTIONS.setRetrieveMessageId(RETRIEVEMESSAGEID.booleanValue());
                    return DEQUEUE_OPTIONS;
                } catch (SQLException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Copies field by field into this object's own instances, so the two objects stay
         * independent afterwards; null resets every field to the same defaults the initializers
         * give.
         */
        public void assign(DEQUEUE_OPTIONS_T other) {
            if (other == null) {
                VISIBILITY.assign(on_commit);
                CONSUMER_NAME.assign(Null.toVarchar2());
                TRANSFORMATION.assign(Null.toVarchar2());
                DEQUEUE_MODE.assign(remove);
                NAVIGATION.assign(next_message);
                WAIT.assign(forever);
                CORRELATION.assign(Null.toVarchar2());
                MSGID.assign(Null.toRaw());
                MAXIMUMBUFFERLENGTH.assign(default_max_payload_length);
                DELIVERY_FILTER.assign(buffered);
                CONDITION.assign(Null.toVarchar2());
                RETRIEVEMESSAGEID.assign(Boolean.FALSE);
            } else {
                VISIBILITY.assign(other.VISIBILITY);
                CONSUMER_NAME.assign(other.CONSUMER_NAME);
                TRANSFORMATION.assign(other.TRANSFORMATION);
                DEQUEUE_MODE.assign(other.DEQUEUE_MODE);
                NAVIGATION.assign(other.NAVIGATION);
                WAIT.assign(other.WAIT);
                CORRELATION.assign(other.CORRELATION);
                MSGID.assign(other.MSGID);
                MAXIMUMBUFFERLENGTH.assign(other.MAXIMUMBUFFERLENGTH);
                DELIVERY_FILTER.assign(other.DELIVERY_FILTER);
                CONDITION.assign(other.CONDITION);
                RETRIEVEMESSAGEID.assign(other.RETRIEVEMESSAGEID);
            }

        }
    }

    /**
     * Stores the visibility as its constant name string, so one value can yield either the dequeue
     * or the enqueue driver enum through valueOf.
     */
    public static final class VISIBLITY_OPTION_VALUE {
        public static final VISIBLITY_OPTION_VALUE IMMEDIATE = new VISIBLITY_OPTION_VALUE("IMMEDIATE");
        public static final VISIBLITY_OPTION_VALUE ON_COMMIT = new VISIBLITY_OPTION_VALUE("ON_COMMIT");

        private String value = "";

        private VISIBLITY_OPTION_VALUE(String Option) {
            setValue(Option);
        }

        private void setValue(String Option) {
            this.value = Option;
        }

        public String getValue() {
            return value;
        }

        public AQDequeueOptions.VisibilityOption getDequeueOptionsValue() {
            return AQDequeueOptions.VisibilityOption.valueOf(this.value);
        }

        public AQEnqueueOptions.VisibilityOption getEnqueueOptionsValue() {
            return AQEnqueueOptions.VisibilityOption.valueOf(this.value);
        }

        public void assign(VISIBLITY_OPTION_VALUE other) {
            setValue(other.getValue());
        }

    }

    public final static VISIBLITY_OPTION_VALUE immediate = VISIBLITY_OPTION_VALUE.IMMEDIATE;
    public final static VISIBLITY_OPTION_VALUE on_commit = VISIBLITY_OPTION_VALUE.ON_COMMIT;

    /**
     * Keeps the delivery mode as a name string and converts it on demand into the enqueue delivery
     * mode, the message-properties delivery mode or the dequeue delivery filter. Which names are
     * valid depends on the target driver enum, since each conversion is a valueOf lookup.
     */
    public static final class DELIVERY_VALUE {
        public static final DELIVERY_VALUE BUFFERED = new DELIVERY_VALUE("BUFFERED");
        public static final DELIVERY_VALUE PERSISTENT = new DELIVERY_VALUE("PERSISTENT");
        public static final DELIVERY_VALUE PERSISTENT_OR_BUFFERED = new DELIVERY_VALUE("PERSISTENT_OR_BUFFERED");

        private String value = "";

        private DELIVERY_VALUE(String ModeName) {
            setValue(ModeName);
        }

        /**
         * Returns a new Varchar2 on each call, so changing the result leaves this value untouched.
         */
        public Varchar2 getValue() {
            return new Varchar2(this.value);
        }

        private void setValue(String ModeName) {
            this.value = ModeName;
        }

        public AQEnqueueOptions.DeliveryMode getEnqueueOptionsValue() {
            return AQEnqueueOptions.DeliveryMode.valueOf(this.value);
        }

        public AQMessageProperties.DeliveryMode getMessagePropertiesValue() {
            return AQMessageProperties.DeliveryMode.valueOf(this.value);
        }

        public AQDequeueOptions.DeliveryFilter getDeliveryFilterValue() {
            return AQDequeueOptions.DeliveryFilter.valueOf(this.value);
        }

        /**
         * Copies the stored string, so the valueOf lookups keep working after assign.
         */
        public void assign(DELIVERY_VALUE other) {
            setValue(other.value);
        }

    }

    public final static DELIVERY_VALUE buffered = DELIVERY_VALUE.BUFFERED;
    public final static DELIVERY_VALUE persistent = DELIVERY_VALUE.PERSISTENT;
    public final static DELIVERY_VALUE persistent_or_buffered = DELIVERY_VALUE.PERSISTENT_OR_BUFFERED;

    /**
     * Enqueue options with these defaults: ON_COMMIT visibility, PERSISTENT delivery mode, and a
     * null-valued transformation and message-id flag. Like the dequeue record, it owns its field
     * instances, and assign copies into them.
     */
    public final static class ENQUEUE_OPTIONS_T {

        public final VISIBLITY_OPTION_VALUE VISIBILITY = new VISIBLITY_OPTION_VALUE(on_commit.getValue());
        public final Varchar2 TRANSFORMATION = Null.toVarchar2();
        public final DELIVERY_VALUE DELIVERYMODE = new DELIVERY_VALUE(persistent.value);
        public final Boolean RETRIEVEMESSAGEID = Null.toBoolean();

        public void assign(ENQUEUE_OPTIONS_T other) {
            if (other == null) {
                VISIBILITY.assign(on_commit);
                TRANSFORMATION.assign(Null.toVarchar2());
                DELIVERYMODE.assign(persistent);
                RETRIEVEMESSAGEID.assign(Null.toBoolean());
            } else {
                VISIBILITY.assign(other.VISIBILITY);
                TRANSFORMATION.assign(other.TRANSFORMATION);
                DELIVERYMODE.assign(other.DELIVERYMODE);
                RETRIEVEMESSAGEID.assign(other.RETRIEVEMESSAGEID);
            }
        }

        /**
         * Creates a new AQEnqueueOptions on each call; a SQLException from a setter is printed and
         * turns into a null result.
         */
        public AQEnqueueOptions getValue() {
            try {
                AQEnqueueOptions ENQUEUE_OPTIONS = new AQEnqueueOptions();
                ENQUEUE_OPTIONS.setVisibility(VISIBILITY.getEnqueueOptionsValue());
                ENQUEUE_OPTIONS.setTransformation(TRANSFORMATION.getValue());
                ENQUEUE_OPTIONS.setRetrieveMessageId(RETRIEVEMESSAGEID.booleanValue());
                ENQUEUE_OPTIONS.setDeliveryMode(DELIVERYMODE.getEnqueueOptionsValue());
                return ENQUEUE_OPTIONS;
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Agent record of name, address and protocol in platform types, convertible to and from the
     * driver's AQAgent.
     */
    public final static class AQ$_AGENT {

        public final Varchar2 NAME = new Varchar2();
        public final Varchar2 ADDRESS = new Varchar2();
        public final Number PROTOCOL = new Number();

        /**
         * Assigns empty values into fields the initializers already made empty, so a new agent
         * starts blank.
         */
        public AQ$_AGENT() {
            NAME.assign(new Varchar2());
            ADDRESS.assign(new Varchar2());
            PROTOCOL.assign(new Number());

        }

        public AQ$_AGENT(Varchar2 name, Varchar2 address, Number protocol) {

            this.NAME.assign(name);
            this.ADDRESS.assign(address);
            this.PROTOCOL.assign(protocol);

        }

        public void assign(AQ$_AGENT other) {
            if (other == null) {
                NAME.assign(new Varchar2());
                ADDRESS.assign(new Varchar2());
                PROTOCOL.assign(new Number());
            } else {
                NAME.assign(other.NAME);
                ADDRESS.assign(other.ADDRESS);
                PROTOCOL.assign(other.PROTOCOL);
            }
        }

        /**
         * Fills this agent from a driver agent, as MESSAGE_PROPERTIES_T.RECIPIENT_LIST(Number)
         * does when reading its recipient array; null clears all three fields.
         */
        public void assign(AQAgent other) {
            if (other == null) {
                NAME.assign(new Varchar2());
                ADDRESS.assign(new Varchar2());
                PROTOCOL.assign(new Number());
            } else {
                NAME.assign(other.getName());
                ADDRESS.assign(other.getAddress());
                PROTOCOL.assign(other.getProtocol());
            }
        }

        /**
         * Creates a new driver agent through AQFactory on each call, with the protocol passed as
         * an int. On SQLException the trace is printed and null is returned.
         */
        public AQAgent getValue() {
            try {
                AQAgent agent = AQFactory.createAQAgent();

                agent.setName(NAME.getValue());
                agent.setAddress(ADDRESS.getValue());
                agent.setProtocol(PROTOCOL.getIntValue());
                return agent;
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Factory with the type's name, so callers can write the PL/SQL-style constructor call
     * AQ$_AGENT(name, address, protocol); each call returns a new agent.
     */
    public AQ$_AGENT AQ$_AGENT(Varchar2 name, Varchar2 address, Number protocol) {
        return new AQ$_AGENT(name, address, protocol);
    }

    /**
     * Defaults for DELAY (0) and EXPIRATION (-1) in MESSAGE_PROPERTIES_T; properties copy the int
     * values, so these instances stay unchanged.
     */
    public final static Number no_delay = new Number(0);
    public final static Number never = new Number(-1);

    /**
     * Maps each DBMS_AQ message state to the driver's MessageState; the lowercase aliases below
     * point at these same enum constants.
     */
    public enum MESSAGE_STATE_VALUE {
        WAITING(AQMessageProperties.MessageState.WAITING),
        READY(AQMessageProperties.MessageState.READY),
        PROCESSED(AQMessageProperties.MessageState.PROCESSED),
        EXPIRED(AQMessageProperties.MessageState.EXPIRED);

        private MessageState value = null;

        private MESSAGE_STATE_VALUE(MessageState state) {
            setValue(state);
        }

        private void setValue(MessageState value) {
            this.value = value;
        }

        public MessageState getValue() {
            return value;
        }

        public void assign(MESSAGE_STATE_VALUE other) {
            setValue(other.getValue());
        }

    }

    public final static MESSAGE_STATE_VALUE ready = MESSAGE_STATE_VALUE.READY;
    public final static MESSAGE_STATE_VALUE waiting = MESSAGE_STATE_VALUE.WAITING;
    public final static MESSAGE_STATE_VALUE processed = MESSAGE_STATE_VALUE.PROCESSED;
    public final static MESSAGE_STATE_VALUE expired = MESSAGE_STATE_VALUE.EXPIRED;

    /**
     * PRIORITY, DELAY, EXPIRATION and CORRELATION are owned values that assign copies into.
     * RECIPIENT_LIST, EXCEPTIONQUEUE and SENDER are plain references that assign shares with the
     * source object.
     */
    public final static class MESSAGE_PROPERTIES_T {

        public Number PRIORITY = new Number(1);
        public Number DELAY = new Number(no_delay.getIntValue());
        public Number EXPIRATION = new Number(never.getIntValue());
        public Varchar2 CORRELATION = Null.toVarchar2();
        public AQAgent[] RECIPIENT_LIST = null;
        public Varchar2 EXCEPTIONQUEUE = null;
        public AQ$_AGENT SENDER = null;

        /**
         * Reads recipient Index counted from 1: Index 1 reads element 0 and Index 3 reads element
         * 2. RECIPIENT_LIST must be non-null and Index within 1 to its length, else a
         * NullPointerException or ArrayIndexOutOfBoundsException is thrown. The agent returned is
         * a copy, so editing it leaves the array unchanged.
         */
        public AQ$_AGENT RECIPIENT_LIST(Number Index) {
            AQ$_AGENT agent = new AQ$_AGENT();
            agent.assign(RECIPIENT_LIST[Index.getIntValue() - 1]);
            return agent;
        }

        /**
         * Runs the null reset so that EXCEPTIONQUEUE and SENDER start non-null; getValue calls
         * methods on both, so a new object relies on this.
         */
        public MESSAGE_PROPERTIES_T() {
            assign(null);
        }

        public void assign(MESSAGE_PROPERTIES_T other) {
            if (other == null) {
                // PRIORITY resets to 1, DELAY to 0 and EXPIRATION to -1 by copying values into the
                // existing instances, not by sharing the constants.
                PRIORITY.assign(1);
                DELAY.assign(no_delay);
                EXPIRATION.assign(never);
                CORRELATION.assign(Null.toVarchar2());
                RECIPIENT_LIST = null;
                // the field may still be null here, so a fresh value is set instead of assigned into
                EXCEPTIONQUEUE = Null.toVarchar2();
                SENDER = new AQ$_AGENT();
            } else {
                PRIORITY.assign(other.PRIORITY);
                DELAY.assign(other.DELAY);
                EXPIRATION.assign(other.EXPIRATION);
                CORRELATION.assign(other.CORRELATION);
                // These three are shared by reference, so a later change made through the source's
                // SENDER or EXCEPTIONQUEUE also shows here, until either record is given a new
                // object.
                RECIPIENT_LIST = other.RECIPIENT_LIST;
                EXCEPTIONQUEUE = other.EXCEPTIONQUEUE;
                SENDER = other.SENDER;
            }
        }

        /**
         * Builds a new AQMessageProperties on each call from the current fields, handing the
         * recipient array over as is. EXCEPTIONQUEUE and SENDER must be non-null here, because
         * methods are called on both. Any SQLException is printed and yields null.
         */
        public AQMessageProperties getValue() {
            try {
                AQMessageProperties prop = AQFactory.createAQMessageProperties();
                prop.setPriority(PRIORITY.getIntValue());
                prop.setDelay(DELAY.getIntValue());
                prop.setExpiration(EXPIRATION.getIntValue());
                prop.setCorrelation(CORRELATION.getValue());
                prop.setRecipientList(RECIPIENT_LIST);
                prop.setExceptionQueue(EXCEPTIONQUEUE.getValue());
                prop.setSender(SENDER.getValue());
                return prop;

            } catch (SQLException e) {
                e.printStackTrace();
                return null;

            }
        }

    }

    public void enqueue(Varchar2 queue_name, ENQUEUE_OPTIONS_T enqueue_options, MESSAGE_PROPERTIES_T message_properties, Raw payload, Raw msgid) {
        throw new CoreRuntimeException("Метод не реализован.");
    }

    public void dequeue(Varchar2 queue_name, DEQUEUE_OPTIONS_T dequeue_options, MESSAGE_PROPERTIES_T message_properties, Raw payload, Raw msgid) {
        throw new CoreRuntimeException("Метод не реализован.");
    }

    public void dequeue(Varchar2 queue_name, DEQUEUE_OPTIONS_T dequeue_options, MESSAGE_PROPERTIES_T message_properties, STRUCT payload, Raw msgid) {
        throw new CoreRuntimeException("Метод не реализован.");
    }

    /**
     * Empty, since the package keeps no instance state to prepare; all values live in static
     * constants or in the records themselves.
     */
    @Override
    public void initialize() {
    }

    private static final long serialVersionUID = 1L;
}
