/*
 * Serves a web API call that runs a named public method of ExcelApiService by reflection and wraps
 * the outcome in an ApiResponseModel inside an ApiResult. A business error is returned as an error
 * map, and any other failure as an errorMessage string with success set to false.
 */
package kd.epm.eb.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.ebBusiness.model.excel.ApiResponseModel;

/**
 * 按方法名反射调用ExcelApiService中的同名方法
 */
public class ExcelApi extends AbstractBillWebApiPlugin{
	private static final String METHOD_NAME = "method";
	private static final String PARAM = "param";
	public static final String ISGZIP = "isGzip";
	private static Log log = LogFactory.getLog(ExcelApi.class);
	
	public ApiResult doCustomService(Map<String, Object> params) {
		ExcelApiCommon.doLog((String)params.get(METHOD_NAME), log);
		
		ApiResult result = new ApiResult();
		ApiResponseModel response = new ApiResponseModel();
		try {
			String methodName = (String)params.get(METHOD_NAME);
			// The comparison ignores case, so checkLicense written in any letter case skips the
			// license check.
			if(!methodName.equalsIgnoreCase("checkLicense")){
				ExcelApiService service = new ExcelApiService();
				LicenseCheckResult checkResult = service.checkLicense();
				if(!checkResult.getHasLicense()){
					throw new KDBizException(checkResult.getMsg());
				}
			}
			Object _backData = invoke(params);
			// The result is serialized with yyyy-MM-dd HH:mm:ss dates and gzip-compressed only
			// when isGzip is present and true and the result is not null.
			if(params.containsKey(ISGZIP) && ((Boolean)params.get(ISGZIP)).booleanValue() && null!=_backData){
				_backData = ObjectSerialUtil.compress4GZip(JSON.toJSONStringWithDateFormat(_backData,"yyyy-MM-dd HH:mm:ss", new SerializerFeature[0]));
			}
			ExcelApiCommon.doLog("After_" + (String)params.get(METHOD_NAME), log);
			
			response.setBackData(_backData);
		}catch(KDBizException e){
			Object _backData =null;
			if(StringUtils.isNotEmpty(e.getMessage())){
				_backData = e.getMessage();
			}else{
				_backData = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20);
			}
			Map<String,Object> data = new HashMap<>(2);
			data.put(ExcelApiCommon.KEY_ERROR, _backData);
			response.setBackData(data);
		}catch(Exception e){
			response.setSuccess(false);
			Object _backData = "errorMessage:"+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20);
			response.setBackData(_backData);
		}
		result.setData(response);
		return result;
	}
	
	private Object invoke(Map<String, Object> param) throws Exception{
		Object backRe = null;
		String methodName = (String)param.get(METHOD_NAME);
		Object _param = param.get(PARAM);
		try {
			Class<?> clazz = java.lang.Class.forName("kd.epm.eb.formplugin.excel.ExcelApiService");
			Object target = clazz.newInstance();
			for(java.lang.reflect.Method m : clazz.getMethods()){
				// Methods match by name and argument count only: a List counts its elements, an
				// array its length, any other non-null value counts as one and null as zero. The
				// first matching method is called.
				if(m.getDeclaringClass() != Object.class && m.getName().equals(methodName)){
					int count = m.getParameterCount();
					int paramCount = 0;
					if(_param instanceof List){
						paramCount = ((List)_param).size();
					}else if(_param instanceof Object[]){
						paramCount = ((Object[])_param).length;
					}else if(_param!=null){
						paramCount = 1;
					}
					
					if(count == paramCount){
						if(count==0){
							backRe = m.invoke(target);
						}else if(count > 1 && _param instanceof List){
							backRe = m.invoke(target, ((List)_param).toArray());
						}else{
							backRe = m.invoke(target, _param);
						}
						break;
					}
				}
			}
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
			log.error(e.getMessage(),e);
			// An error thrown inside the target method arrives wrapped, so a business error is
			// rethrown with its cause's message and doCustomService reports it under KEY_ERROR.
			if(e.getCause() instanceof KDBizException){
				throw new KDBizException(e.getCause().getMessage());
			}
			throw e;
		}
		
		return backRe;
    }
}
