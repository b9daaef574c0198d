package com.valtano.transform.rep.idocs;

/**
 * The criteria of a search for IDoc types. Blank criteria match every type; '*' in a criterion
 * stands for any text.
 */
public interface SapIDocsMetaQueryParms {

    /**
     * How the release of a type is compared with the release asked: before it, after it, or equal.
     */
    public enum ReleaseOperator {
        /**
         * LT and GT are strict comparisons; EQ asks for the release itself.
         */
        LT, GT, EQ
    }

    public String getQueryName();

    public SapIDocsMetaQueryParms setQueryName(final String name);

    public String getQueryDescription();

    public SapIDocsMetaQueryParms setQueryDescription(final String description);

    public String getQueryExtension();

    public SapIDocsMetaQueryParms setQueryExtension(final String extension);

    public String getQueryRelease();

    /**
     * A blank release matches every release, as for the other criteria.
     */
    public SapIDocsMetaQueryParms setQueryRelease(final String release);

    public ReleaseOperator getQueryReleaseOperator();

    public SapIDocsMetaQueryParms setQueryReleaseOperator(final ReleaseOperator releaseOperator);

}
