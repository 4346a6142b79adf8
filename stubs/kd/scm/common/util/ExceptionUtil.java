// Stand-in of the suite's shared ExceptionUtil.
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {

    /** The messages, one a line. */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        return infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
