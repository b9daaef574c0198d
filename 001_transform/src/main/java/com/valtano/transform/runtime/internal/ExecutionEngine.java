package com.valtano.transform.runtime.internal;

/**
 * What runs the expressions of a map element while a reader processes the input: it supplies the
 * values of the elements the expressions refer to and takes the positions and sizes they set.
 */
public interface ExecutionEngine
{
    /**
     * @param resultFormat the type the value is wanted in
     * @param elemPath the identifying path of the element
     * @return the value of the element, null if it has none
     */
    public Object getElemData(int resultFormat, String elemPath);

    /**
     * @return the offset of the element in the input
     */
    public int getElemOffset(String elemPath);

    /**
     * Converts a value from one type and format to another type.
     */
    public Object convert(int inputType, int inputFormat, Object inputValue,
        int outputType);

    /**
     * Called when the output of the context's output map element can be produced.
     */
    public void emitOutput(ExecuteContext context);

    public int getOffset();

    /**
     * These setters take what the expressions compute: the position in the input and the size and
     * count of the current element.
     */
    public void setOffset(int offset);

    public void setCurrentElemSize(int size);

    public void setCurrentElemCount(int count);
}
