package ru.fentetec.platform.core.container.printpattern;

import java.util.Map;

import ru.fentetec.platform.core.container.orm.metamodel.MetaView;
import ru.fentetec.platform.core.container.orm.metamodel.MetaViewPrint;

/**
 * Access to print patterns of a view and edits of its print criteria.
 */
public interface IPrintPatternService {
    /**
     * Получение шаблонов печати отфильтрованных в соответствии с критериями по ключу rolePrintPatternsFilter в контексте.
     * @param mv - criteria
     * @return map с шаблонами печати Map< Встроенное действие, Метод или шаблон печати >
     */
    Map<String, MetaViewPrint> getPrintPatterns(MetaView mv);

    /**
     * Checks access to the print criteria of the given view.
     */
    void check_criteria_prints_access(MetaView metaViewWrapper);

    void nav_delete_criteria_print(MetaView view, String stid, String prntid);

    void nav_delete_criteria_print_column(MetaView view, String stid, String prntid);

    /**
     * Edits a print entry of the view; the numeric settings such as copycount and destscale are
     * passed as strings.
     */
    void nav_edit_criteria_print(MetaView view, String stid, String prntid, String newid, String caption, String brief, String copycount, String desttype, String destscale, String destaddr);

    /**
     * Edits a column of a print entry; width is passed as a string.
     */
    void nav_edit_criteria_print_column(MetaView view, String stid, String prntid, String trowid, String rowDestination, String newid, String caption, String width, String destaddr);
}
