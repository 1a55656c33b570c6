package ${packageName}.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ${packageName}.data.${dataClassName};
import com.lornelor.appframework.junit.TestCase4;

import java.util.List;

import org.junit.Test;

/**
 * ${dataClassName}Helper的单元测试，运行前由TestCase4加载平台配置。
 *
 * @author ${author}
 * 生成时间：${date}
 */
public class ${dataClassName}HelperTest extends TestCase4 {

    /**
     * 取出的数据条数与数据总数一致。
     */
    @Test
    public void testGetAll() throws Exception {
        ${dataClassName}Helper helper = new ${dataClassName}Helper();
        List<${dataClassName}> items = helper.getAll();
        assertNotNull(items);
        assertEquals(helper.getTotalNumber(), items.size());
    }

    // START-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
    // 手工编写的代码从这里开始
    ${manualCode}
    // 手工编写的代码不能超过此处
    // END-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
}
