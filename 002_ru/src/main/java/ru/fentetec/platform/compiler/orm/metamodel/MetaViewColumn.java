/*
 * Holds the settings of one view column as plain strings, each with a getter/setter pair, plus a
 * copy constructor and a toString that renders the qualifier and name. No value is parsed or
 * checked here, so numbers and flags such as width, position or editable are kept exactly as set,
 * and a value never set stays null.
 */
package ru.fentetec.platform.compiler.orm.metamodel;

import java.io.Serializable;

public class MetaViewColumn extends MetaElement implements Serializable{
	/**
	 * Fixed serialization version id, so data written by one build can be read by another only
	 * while this id and the field layout stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String criteriaId;
	private String criteriaShortName;
	private String criteriaCID;
	private String position;
	private String name;
	private String width;
	private String sizeable;
	private String unvisible;
	private String dataPrecision;
	private String referenceId;
	private String targetClassId;
	private String align;
	private String baseClassId;
	private String alias;
	private String qual;
	private String editable;
	private String logging;
	private String toolTip;
	private String referenceClassId;
	private String fetchStyle;
	private String refType;

	public MetaViewColumn() {
		super();
	}
	
	/**
	 * Copies each of the 21 fields declared in this class from mvc. The MetaElement part is not
	 * taken from mvc; it is set up by the superclass no-argument constructor, which Java calls
	 * implicitly. Sharing the String references is enough because strings are immutable. A null
	 * mvc throws NullPointerException on the first field access.
	 */
	public MetaViewColumn (MetaViewColumn mvc){
		this.criteriaShortName = mvc.criteriaShortName;
		this.criteriaCID = mvc.criteriaCID;
		this.alias = mvc.alias;
		this.criteriaId = mvc.criteriaId;
		this.dataPrecision = mvc.dataPrecision;
		this.editable = mvc.editable;
		this.logging = mvc.logging;
		this.name = mvc.name;
		this.position = mvc.position;
		this.qual = mvc.qual;
		this.referenceId =mvc.referenceId;
		this.sizeable = mvc.sizeable;
		this.targetClassId = mvc.targetClassId;
		this.toolTip = mvc.toolTip;
		this.unvisible = mvc.unvisible;
		this.width = mvc.width;
		this.align = mvc.align;
		this.baseClassId = mvc.baseClassId;
		this.referenceClassId = mvc.referenceClassId;
		this.fetchStyle = mvc.fetchStyle;
		this.refType = mvc.refType;
		
	}
	
	public void setCriteriaId (String criteriaId){
		this.criteriaId = criteriaId;
	}
	
	public String getCriteriaId (){
		return this.criteriaId;
	}
	

	public void setName (String name){
		this.name = name;
	}
	
	public String getName (){
		return this.name;
	}

	public void setReferenceId (String referenceId){
		this.referenceId = referenceId;
	}
	
	public String getReferenceId (){
		return this.referenceId;
	}
	
	public void setTargetClassId (String targetClassId){
		this.targetClassId = targetClassId;
	}
	
	public String getTargetClassId (){
		return this.targetClassId;
	}
	
	public void setAlias (String alias){
		this.alias = alias;
	}
	
	public String getAlias (){
		return this.alias;
	}
	
	public void setQual (String qual){
		this.qual = qual;
	}
	
	public String getQual (){
		return this.qual;
	}
	
	public void setToolTip (String toolTip){
		this.toolTip = toolTip;
	}
	
	public String getToolTip (){
		return this.toolTip;
	}

	public void setCriteriaShortName (String criteriaShortName){
		this.criteriaShortName = criteriaShortName;
	}
	
	public String getCriteriaShortName (){
		return this.criteriaShortName;
	}
	
	public void setCriteriaCID (String criteriaCID){
		this.criteriaCID = criteriaCID;
	}
	
	public String getCriteriaCID (){
		return this.criteriaCID;
	}
	
	public void setBaseClassId (String baseClassId){
		this.baseClassId = baseClassId;
	}
	
	public String getBaseClassId (){
		return this.baseClassId;
	}
	
	public void setAlign (String align){
		this.align = align;
	}
	
	public String getAlign (){
		return this.align;
	}
	
	public void setReferenceClassId (String referenceClassId ){
		this.referenceClassId = referenceClassId;
	}

	public String getReferenceClassId(){
		return referenceClassId;
	}
	
	public void setPosition (String position){
		this.position = position;
	}
	
	public String getPosition(){
		return position;
	}
	
	public void setWidth (String width){
		this.width = width;
	}
	
	public String getWidth(){
		return width;
	}
	
	public void setSizeable (String sizeable){
		this.sizeable = sizeable;
	}
	
	public String getSizeable(){
		return sizeable;
	}
	
	public void setDataPrecision (String dataPrecision){
		this.dataPrecision = dataPrecision;
	}
	
	public String getDataPrecision (){
		return dataPrecision;
	}
	
	public void setEditable (String editable){
		this.editable = editable;
	}
	
	public String getEditable(){
		return editable;
	}
	
	public void setLogging (String logging){
		this.logging = logging;
	}

	public String getLogging(){
		return logging;
	}    

	public void setFetchStyle (String fetchStyle){
		this.fetchStyle = fetchStyle;
	}
	
	public String getFetchStyle(){
		return fetchStyle;
	}

	public void setUnvisible (String unvisible){
		this.unvisible = unvisible;
	}
	
	public String getUnvisible(){
		return unvisible;
	}
	
	/**
	 * Builds a label from qual and name and treats null and empty alike. For example, qual "A"
	 * with name "B" gives "[A] B", name alone gives "B", qual alone gives "[A]", and neither gives
	 * an empty string.
	 */
	public String toString() {
		String s = "";
		if (qual != null && qual.length() > 0) {
			s = s + "[" + qual + "]";
		}
		if (name != null && name.length() > 0) {
			// The separating space is added only when the bracketed qualifier already precedes the
			// name.
			s = s + (s.length() > 0 ? " " : "") + name;
		}
		return s;
	}

	public void setRefType(String reftype) {
		this.refType =reftype;
	}

	public String getRefType() {
		return refType;
	}
}
