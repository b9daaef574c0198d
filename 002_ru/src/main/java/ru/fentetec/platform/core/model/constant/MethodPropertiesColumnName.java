/*
 * Enumerates method properties, pairing each with the column text it is stored under and a
 * PropertyType category. The one-argument constructor files a constant under MP, so only constants
 * that pass a type explicitly land in PLP, COMPILER or MPSP. Callers read the column text through
 * getName and test the category through the is...Property predicates.
 */
package ru.fentetec.platform.core.model.constant;

public enum MethodPropertiesColumnName {
	ArchPack("ARCHPACK", PropertyType.PLP),
	BufferSize("BUF"),
	ConstructorMode("CREATE"),
	ControlTransaction("COMMIT"),
	Compiler("COMPILER", PropertyType.COMPILER), 
	Critical("CRITICAL"),
	DecimalSeparator("D_SEP"), 
	Default("DEFHOTKEY"), 
	DestDevice("DESTDEVICE"),
	DestDeviceOutFormat("OUTFMT"), 
	GenerateAnsiJoins("GENERATE_ANSI_JOINS", PropertyType.PLP),
	DoNotShowForm("NAVYFORM"), 
	GroupHandling("SHARE"), 
	Hotkey("HOTKEY"), 
	InterpretBufferCommands("CMD"), 
	JobCreator("JOB_CREATOR"), 
	LogParameters("PARAMS"), 
	MultiLaunch("MULTI_LAUNCH"),
	ObjectNotRequired("EMPTY_ID"), 
	Orientation("ORIENTATION"), 
	ParamForm("PARAMFORM"), 
	PrintNumberOfCopies("COPIES"), 
	PrintPreviewDoNotShow("DO_NOT_SHOW_PRINT_PREVIEW"), 
	PrintPreviewLock("LOCK_PRINT_PREVIEW"), 
	DisableCancelWhilePrinting("FORCE_PRINTING"),
	Priority("PRIORITY"), 
	PrnMode("PRNMODE"), 
	ReloadViewAfterExecute("REFRESH"),
	ReportReplacements("REPORT_REPLACEMENTS"), 
	RTF("RTF"), 
	RunMonitor("RUN_MON"), 
	StandaloneExtension("STANDALONE_EXTENSION", PropertyType.PLP), 
	TemplateHash("TEMPLATE_HASH"),
	ThousandSeparator("T_SEP"), 
	ValidateOnLoadForm("LOAD_VALIDATE"), 
	ValidateOnLostFocus("FOCUS_VALIDATE"), 
	FormMargT("MARGT", PropertyType.MPSP), 
	FormMargB("MARGB", PropertyType.MPSP), 
	FormMargL("MARGL", PropertyType.MPSP), 
	FormMargR("MARGR", PropertyType.MPSP)
	;
	
	/**
	 * MPSP, used by the four form margin constants, has no predicate of its own, so all three
	 * is...Property methods return false for those constants.
	 */
	public static enum PropertyType {
		PLP, MP, COMPILER, MPSP
	}
	
	private final String name;

	private final PropertyType propertyType;

	private MethodPropertiesColumnName(String name) {
		this(name, PropertyType.MP);
	}

	private MethodPropertiesColumnName(String name, PropertyType propertyType) {
		this.name = name;
		this.propertyType = propertyType;
	}

	/**
	 * Returns the column text, unlike the inherited name(), which gives the constant identifier:
	 * BufferSize.getName() is "BUF" while BufferSize.name() is "BufferSize".
	 */
	public String getName() {
		return name;
	}
	
	public boolean isPLPProperty() {
		return PropertyType.PLP.equals(propertyType);
	}
	
	public boolean isMPProperty() {
		return PropertyType.MP.equals(propertyType);
	}
	
	public boolean isCompilerPProperty() {
		return PropertyType.COMPILER.equals(propertyType);
	}
}
