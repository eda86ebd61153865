package com.valnofen.usermodule.business.dao;

/**
 * 用户所在地区,以JSON形式保存和上传
 */
public class Area {
}
