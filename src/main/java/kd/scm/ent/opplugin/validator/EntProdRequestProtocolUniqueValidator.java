/*
 * Rejects request rows whose goods would be tied to more than one protocol for the same org in an
 * overlapping validity period. validate gathers goods, protocol and request ids from each request
 * that has a protocol and a biztype other than "2", then runs three checks: repeated goods-and-org
 * pairs across purchase plans inside one region-purchasing request (getPurRequestConflictKeysMap),
 * clashes with other open requests holding the same goods (validateProdRequest with
 * getProtocolByRequest and getProdRequestDynMap), and clashes with live pmm_prodpool rows
 * (dealDataByGoodsIds). getProtocolDynMap supplies protocol dates, purmode, orgs and per-entry
 * orgs, and getCommonOrgIds decides org overlap in every check. Errors are attached per request
 * through addErrorMessage.
 */
package kd.scm.ent.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * description: 生效日期内同商品应用多个同一组织下协议校验
 */
public class EntProdRequestProtocolUniqueValidator extends AbstractValidator
{
  
  /**
   * The plan-conflict keys are computed for every batch, but the other-request and pool checks run
   * only when at least one goods row was collected, since their queries filter on an in-list of
   * goods ids.
   */
  @Override
  public void validate()
  {
    // The three lists are filled in step, one element per goods row, so index i of each gives the
    // goods, its request's protocol and the request; a protocol or request id repeats once per
    // goods row.
    List<Long> goodsIdList = new ArrayList<Long>( 1024 );
    List<Long> protocolIdList = new ArrayList<Long>( 1024 );
    List<Long> requestIdList = new ArrayList<Long>( 1024 );
    
    for ( ExtendedDataEntity rowDataEntity : this.getDataEntities() )
    {
      DynamicObject dataEntity = rowDataEntity.getDataEntity();
      // 采购协议
      DynamicObject protocol = dataEntity.getDynamicObject( "protocolid" );
      // 变更
      String biztype = dataEntity.getString( "biztype" );
      // Requests with biztype "2" or without a protocol take no part in any check; each later loop
      // over the data entities repeats this skip.
      if ( ( "2".equals( biztype ) ) || ( protocol == null ) )
      {
        continue;
      }
      DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection( "entryentity" );
      for ( DynamicObject row : entrys )
      {
        DynamicObject goods = row.getDynamicObject( "goods" );
        // Rows without goods add nothing, so a request whose rows all lack goods contributes no
        // ids to the queries below.
        if ( null != goods )
        {
          goodsIdList.add( goods.getLong( "id" ) );
          protocolIdList.add( protocol.getLong( "id" ) );
          requestIdList.add( dataEntity.getLong( "id" ) );
        }
      }
      
    }
    // 同协议中商品是否关联不同的采购方案的冲突键
    Map<Long, List<String>> requestConflictKeysMap = getPurRequestConflictKeysMap( protocolIdList, this.getDataEntities() );
    // The conflict-key map has entries only for requests on a region-purchasing protocol; the row
    // loop below treats a missing entry as having no conflicts.
    if ( goodsIdList.size() > 0 )
    {
      
      // 查询上架申请单上的协议信息
      Map<Long, Map<String, Object>> protocolId_DynMap = getProtocolDynMap( protocolIdList );
      // 获取商品池中生效期间内容数据
      Map<String, List<Date>> poolId_DatesMap = new HashMap<String, List<Date>>( 1024 );
      // 获取商品池中的采购组织
      Map<String, List<Long>> poolId_orgsMap = new HashMap<String, List<Long>>( 1024 );
      // 商品池、商品对应的商品池数据
      Map<String, DynamicObject> goodsMap = new HashMap<String, DynamicObject>( 1024 );
      // 组织名称
      Map<Long, String> org_nameMap = new HashMap<Long, String>( 1024 );
      // 获取已下架商品池的协议关联的组织
      Map<String, List<Long>> protocolId_soldOutOrgsMap = new HashMap<String, List<Long>>( 1024 );
      // One pool query fills all five maps; poolId_DatesMap and goodsMap share the key
      // poolId_goodsId, so the loop below can fetch the matching pool row for its error message.
      dealDataByGoodsIds( goodsIdList, poolId_DatesMap, poolId_orgsMap, goodsMap, org_nameMap, protocolId_soldOutOrgsMap );
      // 判断生效期间内同商品不能应用多个同一组织下协议
      validateProdRequest( requestIdList, goodsIdList, protocolIdList );
      
      // Second pass over the same requests, now with pool data: each goods row is compared with
      // every live pool row for the same goods.
      for ( ExtendedDataEntity rowDataEntity : getDataEntities() )
      {
        DynamicObject dataEntity = rowDataEntity.getDataEntity();
        String biztype = dataEntity.getString( "biztype" );
        if ( "2".equals( biztype ) )
        {
          continue;
        }
        // 采购协议
        DynamicObject protocol = dataEntity.getDynamicObject( "protocolid" );
        if ( protocol == null )
        {
          continue;
        }
        // 判断协议应用组织是否分地区采购
        boolean differentarea = protocol.getBoolean( "differentarea" );
        // protocolId_DynMap was built from protocolIdList, so each protocol reaching here has an
        // entry; its orgs set is empty when purmode is "1", because getProtocolDynMap adds orgs
        // only for other modes.
        Map<String, Object> protocolDataMap = protocolId_DynMap.get( protocol.getLong( "id" ) );
        Date effectdate = (Date) protocolDataMap.get( "effectdate" );
        Date invaliddate = (Date) protocolDataMap.get( "invaliddate" );
        Set<Long> orgIDSet = (Set<Long>) protocolDataMap.get( "orgs" );
        String purmode = (String) protocolDataMap.get( "purmode" );
        
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection( "entryentity" );
        for ( DynamicObject row : entrys )
        {
          DynamicObject goods = row.getDynamicObject( "goods" );
          // For a region-purchasing protocol the org set is narrowed to the orgs of the row's
          // protocol entry, taken from entryOrgs, and the row is also tested against the plan
          // conflict keys.
          if ( differentarea )
          {
            // 应用组织
            Long protocolentryId = row.getDynamicObject( "protocolentry" ).getLong( "id" );
            Map<Long, Object> entryOrgs = (Map<Long, Object>) protocolDataMap.get( "entryOrgs" );
            orgIDSet = (Set<Long>) entryOrgs.get( protocolentryId );
            
            if ( null != goods )
            {
              String curPurPlanId = row.getDynamicObject( "protocolentry" ).getString( "purplanid.id" );
              // Built like the conflict keys in getPurRequestConflictKeysMap, goods id followed
              // directly by plan id, so only the row whose plan caused the repeat matches.
              // Example: goods 10 on plan 7 with orgs {1,2}, then goods 10 on plan 8 with org {2},
              // yields conflict key "108", so only the plan-8 row produces the error.
              String key = goods.getString( "id" ) + curPurPlanId;
              // 上架申请单的同一协议中商品，同一个组织，关联不同采购方案冲突键获取
              List<String> conflictKeys = requestConflictKeysMap.get( dataEntity.getLong( "id" ) );
              // 同一协议中可能多行引用一个方案,多个组织的话根据组织一行一行判断组织是否重复，多个方案多行一个组织也需要判断方案是否相同
              if ( null != conflictKeys && conflictKeys.contains( key ) )
              {
                this.addErrorMessage( rowDataEntity,
                    ResManager.loadKDString( "不同采购方案关联的相同组织中商品不允许重复。", "EntProdRequestProtocolUniqueValidator_2",
                        "scm-ent-opplugin", new Object[ 0 ] ) );
              }
            }
          }
          
          if ( null != goods )
          {
            // When the pool has sold-out rows under this protocol, their orgs replace the
            // protocol's org set for the pool comparison; the sold-out map is keyed by the
            // protocol id as a string.
            if ( null != protocolId_soldOutOrgsMap.get( protocol.getString( "id" ) ) )
            {
              orgIDSet = new HashSet<Long>( protocolId_soldOutOrgsMap.get( protocol.getString( "id" ) ) );
            }
            long goodsId = goods.getLong( "id" );
            // Each pool key is poolId_goodsId; splitting on "_" recovers both parts, and only pool
            // rows for this row's goods are compared.
            for ( Map.Entry<String, List<Date>> map : poolId_DatesMap.entrySet() )
            {
              String poolid_goodsId = map.getKey();
              List<Date> dateList = map.getValue();
              // Index 0 holds the pool protocol's effect date and index 1 its invalid date, in the
              // order dealDataByGoodsIds adds them.
              Date proEffectdate = dateList.get( 0 );
              Date proInvaliddate = dateList.get( 1 );
              String[] poolAndGoodsIds = poolid_goodsId.split( "_" );
              if ( poolAndGoodsIds[ 1 ].equals( String.valueOf( goodsId ) ) )
              {
                String poolId = poolAndGoodsIds[ 0 ];
                DynamicObject pool = goodsMap.get( poolid_goodsId );
                List<Long> orgs = poolId_orgsMap.get( poolId );
                // getCommonOrgIds treats a pool whose org list is empty or only [0] as covering
                // all of this protocol's orgs.
                Set<Long> commonOrgIds = getCommonOrgIds( orgIDSet, orgs );
                // 上架状态生效日期在协议生效日期内，且协议采购模式为共享OU或采购组织交叠
                if ( null != proEffectdate && null != proInvaliddate
                    && ( null == effectdate || !effectdate.after( proInvaliddate ) )
                    && ( null == invaliddate || !invaliddate.before( proEffectdate ) )
                    && ( "1".equals( purmode ) || commonOrgIds.size() > 0 ) )
                {
                  // The ranges overlap when neither ends before the other starts, equal end points
                  // counting as overlap, and a missing protocol date leaves that side open.
                  // Example: protocol 1 Mar to 31 Mar and pool 31 Mar to 30 Apr share 31 Mar, so
                  // with purmode "1" or a shared org the row is flagged.
                  this.addErrorMessage( rowDataEntity,
                      ResManager.loadKDString( "商品编号{0}，该生效期间已关联协议{1}，不支持关联多个。",
                          "EntProdRequestProtocolUniqueValidator_0", "scm-ent-opplugin",
                          new Object[] { pool.getString( "goods.number" ), pool.getString( "protocol.billno" ) } ) );
                  // One message per goods row is enough, so the scan stops at the first
                  // conflicting pool row.
                  break;
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * description:判断相同组织下不同方案商品唯一
   * @param protocolIdList
   * @param dataEntities
   * @return
   */
  private Map<Long, List<String>> getPurRequestConflictKeysMap( List<Long> protocolIdList, ExtendedDataEntity[] dataEntities )
  {
    // 采购方案中设置的组织
    Map<Long, List<Long>> purPlanMap = new HashMap<>( 1024 );
    
    // protocolIdList holds one entry per goods row, so a protocol may repeat in the in-list
    // without changing the query result.
    if ( protocolIdList.size() > 0 )
    {
      // 查询pmm_purchaseplan
      QFilter qFilter = new QFilter( "protocol.id", "in", protocolIdList );
      String selectors = "id,entryentity.org,protocol";
      DynamicObjectCollection pmmPurPlans = QueryServiceHelper.query( "pmm_purchaseplan", selectors,
          qFilter.toArray() );
      // Each result row is one plan entry row, so a plan with three entry orgs arrives three times
      // and its list grows to three ids; an org on two rows is listed twice.
      for ( DynamicObject row : pmmPurPlans )
      {
        List<Long> orgIds = new ArrayList<Long>( 1024 );
        if ( null != purPlanMap.get( row.getLong( "id" ) ) )
        {
          orgIds = purPlanMap.get( row.getLong( "id" ) );
        }
        // 登记对应方案的组织
        orgIds.add( row.getLong( "entryentity.org" ) );
        purPlanMap.put( row.getLong( "id" ), orgIds );
      }
    }
    
    // 上架申请单的组织、方案
    Map<Long, List<String>> requestId_keyMap = new HashMap<Long, List<String>>( 1024 );
    // 多行同一组织下登记相同方案的商品
    for ( ExtendedDataEntity extendedDataEntity : dataEntities )
    {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();
      DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection( "entryentity" );
      // 采购协议
      DynamicObject protocol = dataEntity.getDynamicObject( "protocolid" );
      // 非分地区采购的不做校验
      if ( protocol == null || !protocol.getBoolean( "differentarea" ) )
      {
        continue;
      }
      // keys and conflictKeys are created per request, so the same goods and org on two different
      // requests is not a conflict here.
      List<String> keys = new ArrayList<>( 1024 );
      List<String> conflictKeys = new ArrayList<>( 1024 );
      String biztype = dataEntity.getString( "biztype" );
      
      // 商品启用，停用 或变更
      if ( "2".equals( biztype ) )
      {
        continue;
      }
      
      for ( DynamicObject row : entrys )
      {
        DynamicObject goods = row.getDynamicObject( "goods" );
        if ( null == goods )
        {
          continue;
        }
        
        // The plan comes from the row's protocol entry, and orgIds is that plan's org list
        // collected above.
        Long curPurPlanId = row.getDynamicObject( "protocolentry" ).getLong( "purplanid.id" );
        // 对应设定的组织
        List<Long> orgIds = purPlanMap.get( curPurPlanId );
        for ( Long orgId : orgIds )
        {
          // A key is goods id followed directly by org id; the first row to claim a pair records
          // it, and each later row claiming it again adds its goods id plus its own plan id as a
          // conflict key, once per repeated org.
          String key = goods.getString( "id" ) + String.valueOf( orgId );
          if ( keys.contains( key ) )
          {
            conflictKeys.add( goods.getString( "id" ) + String.valueOf( curPurPlanId ) );
          }
          else
          {
            keys.add( goods.getString( "id" ) + String.valueOf( orgId ) );
          }
        }
      }
      
      requestId_keyMap.put( dataEntity.getLong( "id" ), conflictKeys );
    }
    
    return requestId_keyMap;
  }
  
  /***
   * 校验上架申请单中相同组织下是否互斥
   * 
   * @param requestIdList
   * @param goodsIdList
   * @param protocolIdList
   */
  private void validateProdRequest( List<Long> requestIdList, List<Long> goodsIdList, List<Long> protocolIdList ) {
    // 协议关联的行与商品映射关系
    Map<Long, Long> protocolEntryId_GoodsIdMap = new HashMap<Long, Long>( 1024 );
    // 根据商品获取上架申请单中的协议、商品信息
    Map<Long, List<Long>> protocolId_GoodsIdMap = getProtocolByRequest( goodsIdList ,
        protocolEntryId_GoodsIdMap, requestIdList );
    
    // 触发互斥组织下重复申请的协议集合
    Map<Long, Set<Long>> protocolId_conflictGoodsIdMap = new HashMap<Long, Set<Long>>( 1024 );
    // 判断相同组织下是否有重复申请的商品(多行、多单据或者其中两个单据一个在途一个历史)
    if ( protocolId_GoodsIdMap.size() > 0 )
    {
      // The other requests' protocols and this batch's protocols are loaded together, so both
      // sides' dates, orgs and entryOrgs come from one getProtocolDynMap call; a repeated id only
      // repeats a value in the in-filter.
      ArrayList<Long> protocolIDs = new ArrayList<Long>( protocolId_GoodsIdMap.keySet() );
      // 把本单协议也放入查询
      protocolIDs.addAll( protocolIdList );
      // 根据商品获取其对应的协议约定的生效投色额时间
      Map<Long, Map<String, Object>> protocolId_DynMap = getProtocolDynMap( protocolIDs );
      // 获取所有协议对应的上架申请单
      Map<Long, DynamicObject> protocolId_RequestDynMap = getProdRequestDynMap( protocolIDs, requestIdList );
      
      // 触发互斥校验的上架申请单行（申请单id_商品id）对应的他协议
      Map<String, Long> requestGoodsId_conflictReqMap = new HashMap<String, Long>( 1024 );
      // This pass decides, for each goods row, which other protocol it clashes with; the loop
      // after it turns those records into errors.
      for ( ExtendedDataEntity rowDataEntity : getDataEntities() )
      {
        DynamicObject dataEntity = rowDataEntity.getDataEntity();
        String biztype = dataEntity.getString( "biztype" );
        if ( "2".equals( biztype ) )
        {
          continue;
        }
        // 采购协议
        DynamicObject protocol = dataEntity.getDynamicObject( "protocolid" );
        if ( protocol == null )
        {
          continue;
        }
        Map<String, Object> protocolDataMap = protocolId_DynMap.get( protocol.getLong( "id" ) );
        Date effectdate = (Date) protocolDataMap.get( "effectdate" );
        Date invaliddate = (Date) protocolDataMap.get( "invaliddate" );
        
        Set<Long> orgIDSet = (Set<Long>) protocolDataMap.get( "orgs" );
        String purmode = (String) protocolDataMap.get( "purmode" );
        // 他协议分地区行（行id_商品id）对应的组织
        Map<String, Set<Long>> protocolEntry_entryOrgs = new HashMap<String, Set<Long>>( 1024 );
        
        // 触发互斥校验的协议分行登记校验
        Map<Long, Long> protocolEntry_IdMap = new HashMap<Long, Long>( 1024 );
        // 本单的他协议数据，按分地区行登记过的他协议只从本单的副本中剔除
        Map<Long, Map<String, Object>> tarProtocolId_DynMap = new HashMap<Long, Map<String, Object>>( protocolId_DynMap );
        // Collects, for this request only, the entries of other region-purchasing protocols whose
        // validity overlaps this protocol's and that hold goods in another open request. Keys are
        // entryId_goodsId, e.g. entry 55 holding goods 10 gives "55_10".
        for ( Map.Entry<Long, List<Long>> map : protocolId_GoodsIdMap.entrySet() )
        {
          // 删除上架中的状态不可变sql语句中已过滤，上架申请单协议差异性对应的商品已下架，在商品池中查询不到数据协议前面一步验证
          Map<String, Object> tarProtocolDataMap = tarProtocolId_DynMap.get( map.getKey() );
          Date tarEffectdate = (Date) tarProtocolDataMap.get( "effectdate" );
          Date tarInvaliddate = (Date) tarProtocolDataMap.get( "invaliddate" );
          
          // 别的协议是分配目的操作【分地区采购】
          if ( null != tarProtocolDataMap.get( "entryOrgs" ) )
          {
            Map<Long, Object> entryOrgs = (Map<Long, Object>) tarProtocolDataMap.get( "entryOrgs" );
            // If none of the protocol's entries passes the filter below, the protocol stays in the
            // copy and is matched by its overall orgs further down.
            for ( Map.Entry<Long, Object> entryOrgsMap : entryOrgs.entrySet() )
            {
              // 协议生效期不交叉略过
              if ( ( null != invaliddate && tarEffectdate.after( invaliddate ) )
                  || ( null != tarInvaliddate && null != effectdate && tarInvaliddate.before( effectdate ) )
                  || ( null == protocolEntryId_GoodsIdMap.get( entryOrgsMap.getKey() ) ) )
              {
                continue;
              }
              Set<Long> orgs = (Set<Long>) entryOrgsMap.getValue();
              // protocolEntryId_GoodsIdMap keeps one goods per entry, the last one
              // getProtocolByRequest saw, so the key names only that goods.
              String key = entryOrgsMap.getKey() + "_" + protocolEntryId_GoodsIdMap.get( entryOrgsMap.getKey() );
              protocolEntry_entryOrgs.put( key, orgs );
              // Once this protocol's region entries are collected, it is removed from this
              // request's copy so the whole-protocol comparison further down skips it. A
              // region-purchasing protocol is therefore matched per entry, not by its overall orgs.
              tarProtocolId_DynMap.remove( map.getKey() );
              protocolEntry_IdMap.put( entryOrgsMap.getKey(), map.getKey() );
            }
          }
        }
        
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection( "entryentity" );
        for ( DynamicObject row : entrys )
        {
          if ( null == row.get( "goods" ) )
          {
            continue;
          }
          String goodsid = row.getDynamicObject( "goods" ).getString( "id" );
          
          // 当前协议要分地区
          if ( null != protocolDataMap.get( "entryOrgs" ) )
          {
            // When this request's own protocol is region-purchasing, the row is compared using the
            // orgs of its own protocol entry instead of the protocol's overall orgs.
            Long protocolentryId = row.getDynamicObject( "protocolentry" ).getLong( "id" );
            Map<Long, Object> entryOrgs = (Map<Long, Object>) protocolDataMap.get( "entryOrgs" );
            orgIDSet = (Set<Long>) entryOrgs.get( protocolentryId );
          }
          // 分地区的情况(当前协议分地区的情况下别的协议也按分地区校验)
          for ( Map.Entry<String, Set<Long>> map : protocolEntry_entryOrgs.entrySet() )
          {
            // 当前行用到的组织中，有已申请上架组织的，这些组织中若有可变的行直接抛错
            Set<Long> commonOrgIds = getCommonOrgIds( orgIDSet, new ArrayList<Long>( map.getValue() ) );
            // 他协议可变，组织叠交且包含有对应的商品，校验未通过
            if ( !"1".equals( purmode ) && commonOrgIds.size() <= 0
                || !map.getKey().endsWith( "_" + goodsid ) )
            {
              // Since && binds before ||, an entry is skipped when its key belongs to other goods,
              // or when purmode is not "1" and no org is shared; with purmode "1" a goods match
              // alone is enough.
              continue;
            }
            // The entry id is the part of the key before "_" and leads back to its protocol
            // through protocolEntry_IdMap.
            Long protocolId = protocolEntry_IdMap.get( Long.parseLong( map.getKey().split( "_" )[ 0 ] ) );
            
            // The conflicting protocol is kept per request row, while conflicting goods
            // accumulate per protocol. The final loop flags rows whose goods are in the set of the
            // protocol recorded for that row.
            requestGoodsId_conflictReqMap.put( dataEntity.getLong( "id" ) + "_" + goodsid,
                protocolEntry_IdMap.get( Long.parseLong( map.getKey().split( "_" )[ 0 ] ) ) );
            
            Set<Long> conflictGoodsIds = new HashSet<Long>( 1024 );
            if ( null != protocolId_conflictGoodsIdMap.get( protocolId ) )
            {
              conflictGoodsIds = protocolId_conflictGoodsIdMap.get( protocolId );
            }
            conflictGoodsIds.add( Long.parseLong( goodsid ) );
            protocolId_conflictGoodsIdMap.put( protocolId, conflictGoodsIds );
            
            // Only the first matching entry is recorded for this row.
            break;
          }
          
          // Whole-protocol comparison against the other protocols still in the copy, limited to
          // those whose open requests hold this goods.
          for ( Map.Entry<Long, List<Long>> map : protocolId_GoodsIdMap.entrySet() )
          {
            if ( tarProtocolId_DynMap.size() == 0 || null == tarProtocolId_DynMap.get( map.getKey() )
                || !map.getValue().contains( Long.valueOf( goodsid ) ) )
            {
              continue;
            }
            
            // Unlike the entry check, this side needs both of this protocol's dates; if either is
            // missing nothing is recorded. Example: this protocol 1 Jan to 30 Jun and the other 1
            // Jun to 31 Dec overlap, so one shared org records the goods.
            Map<String, Object> tarProtocolDataMap = tarProtocolId_DynMap.get( map.getKey() );
            Date tarEffectdate = (Date) tarProtocolDataMap.get( "effectdate" );
            Date tarInvaliddate = (Date) tarProtocolDataMap.get( "invaliddate" );
            Set<Long> tarOrgIDSet = (Set<Long>) tarProtocolDataMap.get( "orgs" );
            // A target with purmode "1" has an empty org set, so getCommonOrgIds returns this
            // row's orgs and the org condition holds whenever this side has any org.
            Set<Long> commonOrgIds = getCommonOrgIds( orgIDSet, new ArrayList<Long>( tarOrgIDSet ) );
            // 本单协议生效期间内包含他协议的生效期间，且生效组织不同
            if ( null != effectdate && null != invaliddate
                && ( null == tarEffectdate || !tarEffectdate.after( invaliddate ) )
                && ( null == tarInvaliddate || !tarInvaliddate.before( effectdate ) ) && commonOrgIds.size() > 0 )
            {
              // 别的单据存在互斥商品
              requestGoodsId_conflictReqMap.put( dataEntity.getLong( "id" ) + "_" + goodsid, map.getKey() );
              
              // The put above replaces any protocol the entry check recorded for this row key, so
              // the later match decides which protocol the error refers to.
              Set<Long> conflictGoodsIds = new HashSet<Long>( 1024 );
              if ( null != protocolId_conflictGoodsIdMap.get( map.getKey() ) )
              {
                conflictGoodsIds = protocolId_conflictGoodsIdMap.get( map.getKey() );
              }
              conflictGoodsIds.add( Long.parseLong( goodsid ) );
              protocolId_conflictGoodsIdMap.put( map.getKey(), conflictGoodsIds );
              
              break;
            }
          }
        }
      }
      // A row is flagged when the protocol recorded for it lists its goods; the bill number shown
      // is the open request getProdRequestDynMap kept for that protocol.
      for ( ExtendedDataEntity rowDataEntity : getDataEntities() )
      {
        DynamicObject dataEntity = rowDataEntity.getDataEntity();
        String biztype = dataEntity.getString( "biztype" );
        if ( "2".equals( biztype ) )
        {
          continue;
        }
        // 采购协议
        DynamicObject protocol = dataEntity.getDynamicObject( "protocolid" );
        if ( protocol == null )
        {
          continue;
        }
        
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection( "entryentity" );
        for ( DynamicObject row : entrys )
        {
          DynamicObject goods = row.getDynamicObject( "goods" );
          if ( null == goods )
          {
            continue;
          }
          
          long goodsId = goods.getLong( "id" );
          String key = dataEntity.getLong( "id" ) + "_" + goodsId;
          if ( null != requestGoodsId_conflictReqMap.get( key ) )
          {
            // 互斥商品
            Long protocolId = requestGoodsId_conflictReqMap.get( key );
            Set<Long> goodIds = protocolId_conflictGoodsIdMap.get( protocolId );
            DynamicObject reqDyn = protocolId_RequestDynMap.get( protocolId );
            
            if ( goodIds.contains( goodsId ) )
            {
              this.addErrorMessage( rowDataEntity,
                  ResManager.loadKDString( "商品编号{0}协议有效期内存在未审批的上架申请{1}，不支持重复申请。",
                      "EntProdRequestProtocolUniqueValidator_1", "scm-ent-opplugin",
                      new Object[] { goods.getString( "number" ), reqDyn.getString( "billno" ) } ) );
            }
          }
        }
      }
    }
  }
  
  /**
   * Maps each protocol id to one open request on that protocol, other than the requests being checked.
   */
  private Map<Long, DynamicObject> getProdRequestDynMap( ArrayList<Long> protocolIds, List<Long> requestIdList )
  {
    Map<Long, DynamicObject> prodRequestDynMap = new HashMap<Long, DynamicObject>( 1024 );
    QFilter filter = new QFilter( "protocolid.id", "in", protocolIds );
    // Leaving out the requests under validation keeps a request from being reported against
    // itself.
    filter.and( new QFilter( "id", "not in", requestIdList ) );
    // 上架申请单一直在使用中状态，故此处剔除已经作废的上架申请
    QFilter statusFilter = new QFilter( "cfmstatus", "=", "A" );
    // A request counts as open when cfmstatus or billstatus is "A"; the or-group is joined with
    // and, so it narrows the protocol filter.
    statusFilter.or( new QFilter( "billstatus", "=", "A" ) );
    filter.and( statusFilter );
    String selectors = "id,protocolid,billno";
    DynamicObjectCollection prodDynColl = QueryServiceHelper.query( "ent_prodrequest", selectors,
        new QFilter[] { filter } );
    for ( DynamicObject prod : prodDynColl )
    {
      // Several open requests can share a protocol; put keeps the last row returned, so the bill
      // number shown depends on query order.
      prodRequestDynMap.put( prod.getLong( "protocolid" ), prod );
    }
    return prodRequestDynMap;
  }
  
  /**
   * Finds open biztype "1" requests, other than the requests being checked, holding any of the
   * goods. Returns protocol id to goods ids with duplicates kept, and fills
   * protocolEntryId_GoodsIdMap as a second output.
   */
  private Map<Long, List<Long>> getProtocolByRequest( List<Long> goodsIdList,
      Map<Long, Long> protocolEntryId_GoodsIdMap, List<Long> requestIdList )
  {
    QFilter filter = new QFilter( "entryentity.goods.id", "in", goodsIdList );
    filter.and( new QFilter( "id", "not in", requestIdList ) );
    QFilter statusFilter = new QFilter( "cfmstatus", "=", "A" );
    statusFilter.or( new QFilter( "billstatus", "=", "A" ) );
    filter.and( statusFilter );
    filter.and( new QFilter( "biztype", "=", "1" ) );
    
    // Selecting entry fields makes the query return one row per request entry, so each goods row
    // of a matching request is handled separately.
    String selectors = "id,entryentity.goods.id,protocolid,billno,protocolid.differentarea,entryentity.protocolentry";
    DynamicObjectCollection prodDynColl = QueryServiceHelper.query( "ent_prodrequest", selectors,
        new QFilter[] { filter } );
    Map<Long, List<Long>> protocolId_GoodsIdMap = new HashMap<Long, List<Long>>( 1024 );
    for ( DynamicObject prod : prodDynColl )
    {
      Long protocolId = prod.getLong( "protocolid" );
      Long goodsId = prod.getLong( "entryentity.goods.id" );
      // Rows with a missing or zero protocol or goods id are dropped and add to neither map.
      if ( null == protocolId || protocolId.equals( 0L ) || null == goodsId || goodsId.equals( 0L ) )
      {
        continue;
      }
      List<Long> goodsIds = new ArrayList<Long>( 1024 );
      if ( null != protocolId_GoodsIdMap.get( protocolId ) )
      {
        goodsIds = protocolId_GoodsIdMap.get( protocolId );
      }
      goodsIds.add( goodsId );
      protocolId_GoodsIdMap.put( protocolId, goodsIds );

      // Entry ids are recorded only for region-purchasing protocols; validateProdRequest uses them
      // to tell which of that protocol's entries are already claimed, and a later row with the
      // same entry overwrites its goods.
      if ( prod.getBoolean( "protocolid.differentarea" ) )
      {
        protocolEntryId_GoodsIdMap.put( prod.getLong( "entryentity.protocolentry" ), goodsId );
      }
    }
    return protocolId_GoodsIdMap;
  }
  
  /**
   * description:处理数据
   * @param goodsIdList
   * @param poolId_DatesMap
   * @param poolId_orgsMap
   * @param goodsMap
   * @param org_nameMap
   * @param protocolId_soldOutOrgsMap
   */
  private void dealDataByGoodsIds( List<Long> goodsIdList, Map<String, List<Date>> poolId_DatesMap,
      Map<String, List<Long>> poolId_orgsMap, Map<String, DynamicObject> goodsMap, Map<Long, String> org_nameMap,
      Map<String, List<Long>> protocolId_soldOutOrgsMap )
  {
    // 获取商品池数据
    QFilter filter = new QFilter( "goods.id", "in", goodsIdList );
    // Pool rows are read only when protocol status is A or B, mall status A, B or C, and sale
    // status A, C or D; the three or-groups are joined with and below.
    QFilter protocolStatus = new QFilter( "protocol.protocolstatus", "=", "A" );
    protocolStatus.or( new QFilter( "protocol.protocolstatus", "=", "B" ) );
    // 上架审核状态生效期间会读取商品池和商品池行的2条数据，由于商品池行的审核状态可能和商品池不同，从而造成错误，只取商品池上的数据
    QFilter malstatus = new QFilter( "mallstatus", "=", "A" );
    malstatus.or( new QFilter( "mallstatus", "=", "B" ) );
    malstatus.or( new QFilter( "mallstatus", "=", "C" ) );
    
    QFilter salestatus = new QFilter( "salestatus", "=", "A" );
    salestatus.or( new QFilter( "salestatus", "=", "C" ) );
    salestatus.or( new QFilter( "salestatus", "=", "D" ) );
    
    filter.and( protocolStatus ).and( malstatus ).and( salestatus );
    String selectors = "id,goods.id,mallstatus,goods.number,protocol.billno,protocol.id,protocol.invaliddate,protocol.effectdate,entryentity.orgname,entryentity.orgname.name";
    DynamicObjectCollection prodDynColl = QueryServiceHelper.query( "pmm_prodpool", selectors,
        new QFilter[] { filter } );
    for ( DynamicObject row : prodDynColl )
    {
      // Sold-out pool rows feed only protocolId_soldOutOrgsMap, adding their org when non-zero,
      // and are left out of the dates, orgs and pool-row maps used for overlap.
      if ( MallStatusEnum.SOLDOUT.getVal().equals( row.getString( "mallstatus" ) ) )
      {
        String protocolId = row.getString( "protocol.id" );
        List<Long> orgList = new ArrayList<Long>();
        if ( null != protocolId_soldOutOrgsMap.get( protocolId ) )
        {
          orgList = protocolId_soldOutOrgsMap.get( protocolId );
        }
        if ( 0L != row.getLong( "entryentity.orgname" ) )
        {
          orgList.add( row.getLong( "entryentity.orgname" ) );
        }
        protocolId_soldOutOrgsMap.put( protocolId, orgList );
        continue;
      }
      // The key is pool id, "_", goods id, e.g. pool 3 and goods 10 give "3_10"; validate splits
      // it on "_" again.
      String poolGoodsKey = row.getString( "id" ) + '_' + row.getString( "goods.id" );
      // The query returns one row per pool entry, so the same key is rewritten once per entry with
      // the same protocol dates.
      List<Date> dateList = new ArrayList<Date>( 1024 );
      dateList.add( row.getDate( "protocol.effectdate" ) );
      dateList.add( row.getDate( "protocol.invaliddate" ) );
      poolId_DatesMap.put( poolGoodsKey, dateList );
      // 每个商品池中组织
      List<Long> orgList = new ArrayList<Long>();
      if ( null != poolId_orgsMap.get( row.getString( "id" ) ) )
      {
        orgList = poolId_orgsMap.get( row.getString( "id" ) );
      }
      // Unlike the sold-out branch, org 0 is kept here, so a pool whose only org id is 0 ends up
      // with [0], which getCommonOrgIds treats as covering every org.
      orgList.add( row.getLong( "entryentity.orgname" ) );
      poolId_orgsMap.put( row.getString( "id" ), orgList );
      // This keeps a row of each pool and goods, under the same key as the dates. validate takes
      // the goods number and protocol bill number for its error message from the conflicting one.
      goodsMap.put( poolGoodsKey, row );
      org_nameMap.put( row.getLong( "entryentity.orgname" ), row.getString( "entryentity.orgname.name" ) );
    }
  }
  
  /**
   * Loads each protocol's effect date, invalid date, purmode and org set into a map keyed by
   * protocol id; for protocols with differentarea set it adds "entryOrgs", mapping each
   * entryentity1 row id to the orgs of that row's purchase plan. Protocols the query does not
   * return have no entry.
   */
  private Map<Long, Map<String, Object>> getProtocolDynMap( List<Long> protocolIdList )
  {
    Map<Long, Map<String, Object>> protocolId_DynMap = new HashMap<Long, Map<String, Object>>( 1024 );
    Set<Long> differentareaProtocolIds = new HashSet<Long>( 1024 );
    // 获取协议数据
    String selectors = "id,effectdate,invaliddate,purmode,entryentity.orgname,differentarea";
    QFilter qFilter = new QFilter( "id", "in", protocolIdList );
    DynamicObjectCollection pmmProtocols = QueryServiceHelper.query( "pmm_protocol", selectors,
        qFilter.toArray() );
    
    // The first query yields one row per entryentity row, so a protocol's map is created on its
    // first row and its org set grows on later rows, while dates and purmode are rewritten with
    // the same values.
    for ( DynamicObject row : pmmProtocols )
    {
      Long id = row.getLong( "id" );
      if ( row.getBoolean( "differentarea" ) )
      {
        differentareaProtocolIds.add( id );
      }
      Date effectdate = row.getDate( "effectdate" );
      Date invaliddate = row.getDate( "invaliddate" );
      
      // 获取协议适用组织
      Map<String, Object> dataMap = new HashMap<String, Object>( 1024 );
      Set<Long> orgIDSet = new HashSet<Long>( 1024 );
      if ( null != protocolId_DynMap.get( id ) )
      {
        dataMap = protocolId_DynMap.get( id );
        orgIDSet = (Set<Long>) dataMap.get( "orgs" );
      }
      // 是否为纯文本
      if ( !"1".equals( row.getString( "purmode" ) ) && row.getLong( "entryentity.orgname" ) != 0 )
      {
        // Orgs are gathered only when purmode is not "1" and the org is non-zero, so a purmode "1"
        // protocol keeps an empty org set.
        orgIDSet.add( row.getLong( "entryentity.orgname" ) );
      }
      
      dataMap.put( "effectdate", effectdate );
      dataMap.put( "invaliddate", invaliddate );
      dataMap.put( "purmode", row.getString( "purmode" ) );
      dataMap.put( "orgs", orgIDSet );
      protocolId_DynMap.put( id, dataMap );
    }
    
    // Second query, over entryentity1, made only when at least one protocol has differentarea set.
    if ( differentareaProtocolIds.size() > 0 )
    {
      qFilter = new QFilter( "id", "in", differentareaProtocolIds );
      selectors = "id,effectdate,invaliddate,purmode,entryentity1.id,entryentity1.purplanid,entryentity1.purorg,differentarea";
      pmmProtocols = QueryServiceHelper.query( "pmm_protocol", selectors, qFilter.toArray() );
      // 已用采购方案及组织信息
      Map<Long, Set<Long>> purPlanId_OrgsMap = new HashMap<Long, Set<Long>>( 1024 );
      // 5系采购协议行与已定义采购方案关联关系
      Map<Long, Long> entryId_purPlanIdMap = new HashMap<Long, Long>( 1024 );
      // 保存协议关联行
      Map<Long, List<Long>> protocolId_entrysMap = new HashMap<Long, List<Long>>( 1024 );
      for ( DynamicObject row : pmmProtocols )
      {
        Long id = row.getLong( "id" );
        // 5系采购协议行
        Long entryId = row.getLong( "entryentity1.id" );
        List<Long> entrys = new ArrayList<>( 1024 );
        if ( null != protocolId_entrysMap.get( id ) )
        {
          entrys = protocolId_entrysMap.get( id );
        }
        entrys.add( entryId );
        protocolId_entrysMap.put( id, entrys );
        
        // 已定义采购方案
        Long purplanid = row.getLong( "entryentity1.purplanid" );
        Long purorg = row.getLong( "entryentity1.purorg" );
        // 已定义采购方案的组织
        Set<Long> orgIds = new HashSet<Long>( 1024 );
        // purPlanId_OrgsMap is keyed by plan id alone, so orgs of every entry using the same plan,
        // across all queried protocols, merge. Example: entries 100 and 101 on plan 7 with purorgs
        // 1 and 2 both map to {1,2}.
        if ( null != purPlanId_OrgsMap.get( purplanid ) )
        {
          orgIds = purPlanId_OrgsMap.get( purplanid );
        }
        orgIds.add( purorg );
        purPlanId_OrgsMap.put( purplanid, orgIds );
        entryId_purPlanIdMap.put( entryId, purplanid );
      }
      // 5系采购协议行与已定义采购方案关联关系
      for ( Map.Entry<Long, Map<String, Object>> map : protocolId_DynMap.entrySet() )
      {
        Map<String, Object> value = map.getValue();
        if ( differentareaProtocolIds.contains( map.getKey() ) )
        {
          // Each entry of the protocol gets its plan's set; entries on the same plan share one Set
          // instance.
          List<Long> protocolEntryIds = protocolId_entrysMap.get( map.getKey() );
          // 协议行对应的组织
          Map<Long, Object> newValueMap = new HashMap<Long, Object>( 1024 );
          for ( Long entryId : protocolEntryIds )
          {
            // 采购方案
            Long purPlanId = entryId_purPlanIdMap.get( entryId );
            // 根据采购方案带出已登记的组织
            Set<Long> orgIds = purPlanId_OrgsMap.get( purPlanId );
            newValueMap.put( entryId, orgIds );
          }
          value.put( "entryOrgs", newValueMap );
          protocolId_DynMap.put( map.getKey(), value );
        }
      }
    }
    
    return protocolId_DynMap;
  }
  
  /**
   * Joins the names of the given org ids with ";" and drops the trailing separator, e.g. ids {3,5}
   * named A and B give "A;B" in the set's iteration order; an id without a name appends "null". An
   * empty set leaves the builder empty and substring(0, -1) throws
   * StringIndexOutOfBoundsException, so at least one id is needed.
   */
  private String getOrgName( Set<Long> commonOrgIds, Map<Long, String> org_nameMap )
  {
    StringBuilder strBuffer = new StringBuilder();
    for ( Long id : commonOrgIds )
    {
      strBuffer.append( org_nameMap.get( id ) ).append( ';' );
    }
    return strBuffer.substring( 0, strBuffer.length() - 1 );
  }
  
  /**
   * Returns the orgs of srcOrgs that also appear in tarOrgs. A target with
   * no orgs, or with only org 0, counts as covering every org, and srcOrgs itself is returned
   * rather than a copy. Example: src {1,2} with tar [2,3] gives {2}; with [] or [0] it gives
   * {1,2}.
   */
  private  Set<Long> getCommonOrgIds( Set<Long> srcOrgs, List<Long> tarOrgs )
  {
    Set<Long> commonOrgIds = new HashSet<Long>( 1024 );
    if ( tarOrgs.size() == 0 || ( tarOrgs.contains( 0L ) && tarOrgs.size() == 1 ) )
    {
      return srcOrgs;
    }
    for ( Long id : srcOrgs )
    {
      if ( tarOrgs.contains( id ) )
      {
        commonOrgIds.add( id );
      }
    }
    return commonOrgIds;
  }
}
