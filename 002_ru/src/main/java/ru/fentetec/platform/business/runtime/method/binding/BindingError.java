/*
 * Holds one binding failure as three strings: the driven statement, the leading statement and the
 * relation between them. The constructor sets all three together, and each can be replaced later
 * through its setter.
 */
package ru.fentetec.platform.business.runtime.method.binding;

@SuppressWarnings("PMD")
public class BindingError {

    private String drivenStatement;
    private String leadingStatement;
    private String relation;    
        
    /**
     * Arguments are stored exactly as given, with no null checks, so any of the three getters may
     * return null.
     */
    public BindingError(String driven, String leading, String relation) {
        this.drivenStatement = driven;
        this.leadingStatement = leading;
        this.relation = relation;
    }     
    
    public final void setDrivenStatement(String drivenStatement) {
        this.drivenStatement = drivenStatement;
    }

    public final String getDrivenStatement() {
        return drivenStatement;
    }

    public final void setLeadingStatement(String leadingStatement) {
        this.leadingStatement = leadingStatement;
    }

    public final String getLeadingStatement() {
        return leadingStatement;
    }

    public final void setRelation(String relation) {
        this.relation = relation;
    }

    public final String getRelation() {
        return relation;
    }

}
