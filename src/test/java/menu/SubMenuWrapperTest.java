/*
 * Checks SubMenuWrapper against a dynamic proxy of SupportSubMenu that logs every call as its
 * method name followed by its arguments and always returns null. Each header and icon setter must
 * reach the wrapped submenu in order with its argument. It must also return the wrapper itself
 * rather than the proxy's null, so calls can be chained. clearHeader must be forwarded too.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;
import android.support.v4.internal.view.SupportSubMenu;
import android.view.SubMenu;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SubMenuWrapperTest {

    @Test
    public void headerAndIconCallsReachWrappedSubMenuAndReturnWrapper() {
        List<String> calls = new ArrayList<>();
        SupportSubMenu wrapped = (SupportSubMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SupportSubMenu.class}, (proxy, method, args) -> {
                    // For a call with no arguments, args is null and Arrays.toString gives "null",
                    // which is why clearHeader is logged as "clearHeadernull".
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                });
        // A null context is passed, so construction must not depend on one.
        SubMenuWrapper wrapper = new SubMenuWrapper(null, wrapped);

        for (SubMenu result : new SubMenu[] {
                wrapper.setHeaderTitle("title"), wrapper.setHeaderTitle(2), wrapper.setHeaderIcon(3),
                wrapper.setHeaderIcon((Drawable) null), wrapper.setHeaderView((View) null),
                wrapper.setIcon(4), wrapper.setIcon((Drawable) null)}) {
            // The proxy returns null for every call, so a setter that returned the wrapped result
            // instead of the wrapper would fail here.
            assertSame(wrapper, result);
        }
        wrapper.clearHeader();

        assertEquals(Arrays.asList("setHeaderTitle[title]", "setHeaderTitle[2]", "setHeaderIcon[3]",
                "setHeaderIcon[null]", "setHeaderView[null]", "setIcon[4]", "setIcon[null]", "clearHeadernull"),
                calls);
    }
}
