/*
 * Copies property values between objects of possibly different classes by reflection. For each
 * public get… or is… method of the source, other than Object's own, it calls the set… method on
 * the target that takes exactly the getter's return type. A property with no such setter, or whose
 * call fails, is logged and skipped, and the rest continue. The list form clears dest and fills it
 * with new destCls instances copied from each source element.
 */
package cn.com.bravono.taxi.util;

import java.lang.reflect.Method;
import java.util.List;

public class CompatibleUtils {

	/**从Remote将数据复制到Local，若有Remote有对应方法则复制，无则不复制
	 */
	public static void copy(Object local,Object remote){
		// 将remote拷贝到local
		try {
			Class sourceClassType = remote.getClass();
			Class destClassType = local.getClass();
			Method[] sourceMethods=sourceClassType.getMethods();
			for (Method getMethod:sourceMethods) {
				// 如果不是get方法，则忽略
				try {
					String fName=null;
					String getMethodName = getMethod.getName();
					// Skipping Object's methods keeps getClass from being treated as a property.
					if (!(getMethodName.startsWith("is") || getMethodName
							.startsWith("get")) || getMethod.getDeclaringClass()==Object.class) {
						continue;
					}
					if (getMethod.getName().startsWith("is")) {
						fName = getMethod.getName().substring(2);
					} else if (getMethod.getName().startsWith("get")) {
						fName = getMethod.getName().substring(3);
					}

					// 生成set方法名
					String setMethodName = "set" + fName;
					// getMethod needs an exact parameter-type match, so a setter taking a boxed or
					// wider type is not found.
					Method setMethod = destClassType.getMethod(setMethodName,getMethod.getReturnType());

					Object value = getMethod.invoke(remote);
					setMethod.invoke(local, value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**复制一组数据
	 * @param dest 目标数组
	 * @param destCls 目标对象的类型
	 * @param source 源数组
	 */
	public static void copy(List dest,Class destCls,List source){
		dest.clear();
		for(Object srcObj:source){
			try {
				// destCls needs an accessible no-argument constructor; an element that fails here
				// is left out of dest.
				Object destObj=destCls.newInstance();
				copy(destObj, srcObj);
				
				dest.add(destObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
