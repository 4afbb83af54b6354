/*
 * Moves a given directory to the front of a class loader's native library search path by reaching
 * into its pathList object through reflection. addNativeLibraryDir rewrites
 * nativeLibraryDirectories as a File array and does nothing else. The other two methods read that
 * field and systemNativeLibraryDirectories as lists, then rebuild nativeLibraryPathElements
 * through makePathElements, with three arguments or with one. The methods do not call each other.
 * A missing field or method surfaces as one of the declared reflection exceptions.
 */
package com.renlefen.unity.bridge.injector;

import util.reflect.access.ReflectHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 通过反射把指定目录放到 ClassLoader 原生库搜索路径的最前面
 */
public final class NativeLibraryPathInjector {
	
	// 直接修改 pathList.nativeLibraryDirectories 数组
	public static void addNativeLibraryDir(ClassLoader classLoader, File libDir) throws IllegalAccessException, NoSuchFieldException {
		// Only the directory array is replaced; nativeLibraryPathElements is not rebuilt here.
		Object pathList = ReflectHelper.Lookup.findField(classLoader, "pathList").get(classLoader);
		Field nativeLibDirsField = ReflectHelper.Lookup.findField(pathList, "nativeLibraryDirectories");
		File[] nativeLibDirsArray = (File[]) nativeLibDirsField.get(pathList);
		
		List<File> newDirs = new ArrayList<>(nativeLibDirsArray.length + 1);
		
		// libDir 放在最前，优先级最高
		newDirs.add(libDir);
		
		// 其余目录按原顺序追加，跳过与 libDir 相同的项
		for (File orgDir : nativeLibDirsArray) {
			// Example: with [A, L, B] and libDir L, the new array is [L, A, B], so libDir appears
			// once and the others keep their order.
			if (!libDir.equals(orgDir)) {
				newDirs.add(orgDir);
			}
		}
		
		// 直接修改 PathList 的内部字段 (数组类型) 
		nativeLibDirsField.set(pathList, newDirs.toArray(new File[0]));
	}
	
	
	// 反射调用 makePathElements(List, File, List) 重建 nativeLibraryPathElements
	public static void refreshNativeLibraryElements(ClassLoader classLoader, File libDir) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		Object pathList = ReflectHelper.Lookup.findField(classLoader, "pathList").get(classLoader);
		
		// 获取原始路径列表
		@SuppressWarnings("unchecked")
		List<File> libDirs = (List<File>) ReflectHelper.Lookup.findField(pathList, "nativeLibraryDirectories").get(pathList);
		// A null list is replaced with a new one, but that list is never stored back, so in that
		// case only the rebuilt elements carry libDir.
		if (libDirs == null) {
			libDirs = new ArrayList<>(2);
		}
		
		// 先删除后添加，确保 libDir 处于最高优先级
		for (Iterator<File> libDirIt = libDirs.iterator(); libDirIt.hasNext(); ) {
			if (libDir.equals(libDirIt.next())) {
				libDirIt.remove();
				break;
			}
		}
		libDirs.add(0, libDir);
		
		// 读出系统原生库路径，与修改后的路径一起交给 makePathElements 重建 nativeLibraryPathElements 数组
		@SuppressWarnings("unchecked")
		List<File> sysLibDirs = (List<File>) ReflectHelper.Lookup.findField(pathList, "systemNativeLibraryDirectories").get(pathList);
		if (sysLibDirs == null) {
			sysLibDirs = new ArrayList(2);
		}
		
		// 构造输入: 同时包括修改后的路径
		List<File> allNativeLibs = new ArrayList<File>(libDirs.size() + sysLibDirs.size() + 1);
		// App directories go before system ones, so libDir is searched first, then the other app
		// directories, then the system directories.
		allNativeLibs.addAll(libDirs);
		allNativeLibs.addAll(sysLibDirs);
		
		// 调用 makePathElements 获取返回值
		Method makePathElements = ReflectHelper.Lookup.findMethod(pathList, "makePathElements", new Class[]{List.class, File.class, List.class});
		// 最后一个参数用于收集 suppressed 异常
		List<IOException> suppressedExceptions = new ArrayList<IOException>();
		// The File argument is passed as null, and the returned elements follow the order of the
		// merged list.
		Object[] pathElements = (Object[]) makePathElements.invoke(pathList, allNativeLibs, null, suppressedExceptions);
		
		// 把结果赋值给 PathList 的 nativeLibraryPathElements
		ReflectHelper.Lookup.findField(pathList, "nativeLibraryPathElements").set(pathList, pathElements);
	}
	
	// 使用单参数的 makePathElements(List) 来更新库路径
	public static void addNativeLibraryDirLegacy(ClassLoader classLoader, File libDir) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		Object pathList = ReflectHelper.Lookup.findField(classLoader, "pathList").get(classLoader);
		
		@SuppressWarnings("unchecked")
		List<File> libDirs = (List<File>) ReflectHelper.Lookup.findField(pathList, "nativeLibraryDirectories").get(pathList);
		if (libDirs == null) {
			libDirs = new ArrayList<File>(2);
		}
		
		// The same move to the front as in refreshNativeLibraryElements, applied to the live list
		// read from the field.
		for (Iterator<File> libDirIt = libDirs.iterator(); libDirIt.hasNext(); ) {
			if (libDir.equals(libDirIt.next())) {
				libDirIt.remove();
				break;
			}
		}
		libDirs.add(0, libDir);
		
		// 获取系统原生库路径列表并与 libDirs 合并
		@SuppressWarnings("unchecked")
		List<File> sysLibDirs = (List<File>) ReflectHelper.Lookup.findField(pathList, "systemNativeLibraryDirectories").get(pathList);
		if (sysLibDirs == null) {
			sysLibDirs = new ArrayList<File>(2);
		}
		List<File> allNativeLibs = new ArrayList<File>(libDirs.size() + sysLibDirs.size() + 1);
		allNativeLibs.addAll(libDirs);
		allNativeLibs.addAll(sysLibDirs);
		
		// 调用 makePathElements 重建所有原生元素
		Method makePathElements = ReflectHelper.Lookup.findMethod(pathList, "makePathElements", new Class[]{List.class});
		// The single-argument form takes only the merged directory list and has no collector for
		// suppressed exceptions.
		Object[] pathElements = (Object[]) makePathElements.invoke(pathList, allNativeLibs);
		
		ReflectHelper.Lookup.findField(pathList, "nativeLibraryPathElements").set(pathList, pathElements);
	}
}
