/* Stand-in of the host platform: the templates of history-model entities. */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {
    LINETIMESEQ_TPL("linetimeseq_tpl"),
    NONLINETIMESEQ_TPL("nonlinetimeseq_tpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
