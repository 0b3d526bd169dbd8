/**
 * Holds one item's label, summary, detail, icon path, remark, sort order and count. Each field has
 * a getter and a setter that read or replace it directly, with no checks, so nulls and any int
 * value are stored as given. Nothing in the class sorts or compares by sortOrder; the value is
 * only kept for callers.
 */
public class ItemInfo {

    private String label;
    private String summary;
    private String detail;
    private String iconPath;
    private String remark;
    private int sortOrder;
    private int count;

    public int getSortOrder() {
        return sortOrder;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getDetail() {
        return detail;
    }

    public int getCount() {
        return count;
    }

    public String getSummary() {
        return summary;
    }

    public String getLabel() {
        return label;
    }

    public String getRemark() {
        return remark;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

}
