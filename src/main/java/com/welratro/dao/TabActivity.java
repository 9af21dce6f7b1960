package com.welratro.dao;

/**
 * 首页：不带地址的 MainActivity，显示商城主页
 */
public class TabActivity extends MainActivity {
}
