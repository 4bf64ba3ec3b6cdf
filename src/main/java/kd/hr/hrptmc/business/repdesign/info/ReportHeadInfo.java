/*
 * Carries a report header as a tree of ReportHeadRowInfo nodes plus one corner style, and can
 * flatten the styles of its leaf nodes into one map. _getStyleMap walks the tree depth-first; only
 * leaves contribute, and each style entry is keyed by the leaf's codeAlias, an underscore and the
 * entry's own key.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

public class ReportHeadInfo implements Serializable {
    private static final long serialVersionUID = -3616960281192020697L;

    /**
     * 表头
     */
    private List<ReportHeadRowInfo> hf;

    /**
     * 表头角头样式
     */
    private ReportStyleInfo hs;

    public ReportHeadInfo() {
    }

    public ReportHeadInfo(List<ReportHeadRowInfo> hf, ReportStyleInfo hs) {
        this.hf = hf;
        this.hs = hs;
    }

    public List<ReportHeadRowInfo> getHf() {
        return hf;
    }

    public void setHf(List<ReportHeadRowInfo> hf) {
        this.hf = hf;
    }

    public ReportStyleInfo getHs() {
        return hs;
    }

    public void setHs(ReportStyleInfo hs) {
        this.hs = hs;
    }

    /**
     * Builds a new HashMap on each call and returns it empty when hf is null or empty. For
     * example, a leaf with codeAlias "a1" and rs {"k": s} yields the key "a1_k". A later leaf that
     * produces the same combined key overwrites the earlier entry.
     */
    public Map<String, ReportStyleInfo> _getStyleMap(){
        Map<String, ReportStyleInfo> numberAliasStyleMap = new HashMap<>(10);
        //循环表头
        if (!CollectionUtils.isEmpty(hf)) {
            _getStyleMap(hf, numberAliasStyleMap);
        }
        return numberAliasStyleMap;
    }

    /**
     * Recurses into children; a node with children never adds its own rs, so a style set on a
     * parent header cell is not in the result.
     */
    private void _getStyleMap(List<ReportHeadRowInfo> hf, Map<String, ReportStyleInfo> numberAliasStyleMap) {
        for (ReportHeadRowInfo info : hf){
            //有子节点的不处理自身，递归处理子节点
            if (info.getHasChildren()){
                _getStyleMap(info.getChildren(), numberAliasStyleMap);
            } else {
                // Leaves with a null rs add nothing.
                if (null != info.getRs()){
                    info.getRs().forEach((key, value) -> numberAliasStyleMap.put(info.getCodeAlias() + "_" + key, value));
                }
            }
        }
    }
}
