/*
 * Converts between the app's domain models and its local storage entities, with one toEntity and
 * toModel overload pair for each of six record kinds. Most conversions copy fields one to one
 * inside `with`, with a few normalisations. Null ids become 0. The phone falls back to the cell
 * number, then the home number. The service quantity flag is stored as 1 or 0. Work order service
 * completion and quantity default to 100 and 1.0. Child records get their parent id as an extra
 * toEntity argument. The job and work order toModel overloads only attach a child list that the
 * caller has already mapped. The object holds no state.
 */
package com.zentalix.blizzard.data.local.mapper

import com.zentalix.blizzard.data.local.entity.ClientEntity
import com.zentalix.blizzard.data.local.entity.JobEntity
import com.zentalix.blizzard.data.local.entity.RouteEntity
import com.zentalix.blizzard.data.local.entity.ServiceEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderEntity
import com.zentalix.blizzard.data.local.entity.WorkOrderServiceEntity
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.model.Route
import com.zentalix.blizzard.data.model.Service
import com.zentalix.blizzard.data.model.WorkOrder
import com.zentalix.blizzard.data.model.WorkOrderService

/**
 * Converts between domain models and local entities: EntityMapper.toEntity(model) and
 * EntityMapper.toModel(entity).
 */
object EntityMapper {

    // ===== Client Mappers =====

    fun toEntity(client: Client): ClientEntity = with(client) {
        // The stored phone is the first non-null of phone, cellPhone and homePhone. A model with
        // phone null, cellPhone "555-0101" and homePhone "555-0102" stores phone "555-0101". The
        // model's jobId is not written, and toModel always sets it back to null, so it does not
        // survive a round trip.
        ClientEntity(
            id = id,
            clientName = clientName,
            companyName = companyName,
            firstName = firstName,
            lastName = lastName,
            email = email,
            route = route,
            phone = phone ?: cellPhone ?: homePhone,
            homePhone = homePhone,
            cellPhone = cellPhone,
            accountType = accountType,
            billingAddress = billingAddress,
            billingCity = billingCity,
            billingState = billingState,
            billingZip = billingZip,
            nameOnInvoice = nameOnInvoice,
            customerNotes = customerNotes,
            isActive = isActive,
            inactiveReason = inactiveReason,
            physicalAddress = physicalAddress,
            physicalCity = physicalCity,
            physicalState = physicalState,
            physicalZip = physicalZip,
            latitude = latitude,
            longitude = longitude,
            accessibility = accessibility,
            urgencyLevel = urgencyLevel,
            plowEnabled = plowEnabled,
            deiceEnabled = deiceEnabled,
            shovelEnabled = shovelEnabled,
            invoicePlowPrice = invoicePlowPrice,
            invoiceDeicePrice = invoiceDeicePrice,
            invoiceShovelPrice = invoiceShovelPrice,
            estimatedQuote = estimatedQuote,
            specialRequirements = specialRequirements,
            plowingNotes = plowingNotes,
            routeSortOrder = routeSortOrder
        )
    }

    /**
     * Rebuilds a Client from a stored row. jobId is never read from the row and is always null.
     * The phone uses the same fallback order as toEntity, so a row with a null phone but a cell
     * number yields a model whose phone is that cell number.
     */
    fun toModel(entity: ClientEntity): Client = with(entity) {
        // Each missing home or cell number falls back to the stored phone. A row with only phone
        // "555-0100" yields a model with phone, homePhone and cellPhone all "555-0100". Saving
        // that model back then writes that number into the home and cell columns too.
        Client(
            id = id,
            jobId = null,
            clientName = clientName,
            companyName = companyName,
            firstName = firstName,
            lastName = lastName,
            email = email,
            route = route,
            phone = phone ?: cellPhone ?: homePhone,
            homePhone = homePhone ?: phone,
            cellPhone = cellPhone ?: phone,
            accountType = accountType,
            billingAddress = billingAddress,
            billingCity = billingCity,
            billingState = billingState,
            billingZip = billingZip,
            nameOnInvoice = nameOnInvoice,
            customerNotes = customerNotes,
            isActive = isActive,
            inactiveReason = inactiveReason,
            physicalAddress = physicalAddress,
            physicalCity = physicalCity,
            physicalState = physicalState,
            physicalZip = physicalZip,
            latitude = latitude,
            longitude = longitude,
            accessibility = accessibility,
            urgencyLevel = urgencyLevel,
            plowEnabled = plowEnabled,
            deiceEnabled = deiceEnabled,
            shovelEnabled = shovelEnabled,
            invoicePlowPrice = invoicePlowPrice,
            invoiceDeicePrice = invoiceDeicePrice,
            invoiceShovelPrice = invoiceShovelPrice,
            estimatedQuote = estimatedQuote,
            specialRequirements = specialRequirements,
            plowingNotes = plowingNotes,
            routeSortOrder = routeSortOrder
        )
    }

    // ===== Job Mappers =====

    fun toEntity(job: Job): JobEntity = with(job) {
        // The row id is the model's id, then its jobId, then 0. For example, id null and jobId 42
        // gives 42, and both null gives 0. A null clientId is stored as 0. The model's services
        // list is not written here; each service is saved on its own through toEntity(Service,
        // jobId).
        JobEntity(
            id = id ?: jobId ?: 0,
            clientId = clientId ?: 0,
            clientName = clientName,
            firstName = firstName,
            lastName = lastName,
            email = email,
            homePhone = homePhone,
            cellPhone = cellPhone,
            jobName = jobName,
            route = route,
            physicalAddress = physicalAddress,
            physicalCity = physicalCity,
            physicalState = physicalState,
            physicalZip = physicalZip,
            latitude = latitude,
            longitude = longitude,
            mapCode = mapCode,
            serviceType = serviceType,
            accessibility = accessibility,
            urgencyLevel = urgencyLevel,
            specialRequirements = specialRequirements,
            plowingNotes = plowingNotes,
            jobStatus = jobStatus,
            isActive = isActive,
            routeSortOrder = routeSortOrder,
            plowEnabled = plowEnabled,
            deiceEnabled = deiceEnabled,
            shovelEnabled = shovelEnabled,
            invoicePlowPrice = invoicePlowPrice,
            invoiceDeicePrice = invoiceDeicePrice,
            invoiceShovelPrice = invoiceShovelPrice,
            estimatedQuote = estimatedQuote
        )
    }

    /**
     * The row id fills both id and jobId, so passing the result back to toEntity keeps the same
     * row id. services stays null unless the caller maps the job's ServiceEntity rows with toModel
     * and passes them in.
     */
    fun toModel(entity: JobEntity, services: List<Service>? = null): Job = with(entity) {
        Job(
            id = id,
            jobId = id,
            clientId = clientId,
            clientName = clientName,
            firstName = firstName,
            lastName = lastName,
            email = email,
            homePhone = homePhone,
            cellPhone = cellPhone,
            jobName = jobName,
            route = route,
            physicalAddress = physicalAddress,
            physicalCity = physicalCity,
            physicalState = physicalState,
            physicalZip = physicalZip,
            latitude = latitude,
            longitude = longitude,
            mapCode = mapCode,
            serviceType = serviceType,
            accessibility = accessibility,
            urgencyLevel = urgencyLevel,
            specialRequirements = specialRequirements,
            plowingNotes = plowingNotes,
            jobStatus = jobStatus,
            isActive = isActive,
            routeSortOrder = routeSortOrder,
            services = services,
            plowEnabled = plowEnabled,
            deiceEnabled = deiceEnabled,
            shovelEnabled = shovelEnabled,
            invoicePlowPrice = invoicePlowPrice,
            invoiceDeicePrice = invoiceDeicePrice,
            invoiceShovelPrice = invoiceShovelPrice,
            estimatedQuote = estimatedQuote
        )
    }

    // ===== Service Mappers =====

    fun toEntity(service: Service, jobId: Int): ServiceEntity = with(service) {
        // The jobId argument is stored, not any jobId the model carries, so a service always lands
        // under the job the caller names. A null id becomes 0. An explicit quantityAllowed becomes
        // 1 for true or 0 for false. When it is null, the result of allowsQuantity() decides. For
        // example, null with allowsQuantity() returning true stores 1.
        ServiceEntity(
            id = id ?: 0,
            jobId = jobId,
            serviceType = serviceType,
            enabled = enabled,
            plowLength = plowLength,
            plowWidth = plowWidth,
            invoicePlowPrice = invoicePlowPrice,
            deiceLength = deiceLength,
            deiceWidth = deiceWidth,
            deiceMaterial = deiceMaterial,
            invoiceDeicePrice = invoiceDeicePrice,
            sidewalkLength = sidewalkLength,
            sidewalkSalt = sidewalkSalt,
            invoiceShovelPrice = invoiceShovelPrice,
            estimatedQuote = estimatedQuote,
            serviceName = serviceName,
            family = family,
            billingKind = billingKind,
            unitLabel = unitLabel,
            pricingMode = pricingMode,
            unitPrice = unitPrice,
            requirePhoto = requirePhoto,
            quantityAllowed = quantityAllowed?.let { if (it) 1 else 0 }
                ?: if (allowsQuantity()) 1 else 0
        )
    }

    /**
     * Rows written by toEntity hold only 1 or 0 in quantityAllowed, so reading them back always
     * gives true or false. A model saved with quantityAllowed null therefore reads back as a
     * concrete value, for example 1 becomes true. Only other stored values produce null.
     */
    fun toModel(entity: ServiceEntity): Service = with(entity) {
        Service(
            id = id,
            jobId = jobId,
            serviceType = serviceType,
            enabled = enabled,
            plowLength = plowLength,
            plowWidth = plowWidth,
            invoicePlowPrice = invoicePlowPrice,
            deiceLength = deiceLength,
            deiceWidth = deiceWidth,
            deiceMaterial = deiceMaterial,
            invoiceDeicePrice = invoiceDeicePrice,
            sidewalkLength = sidewalkLength,
            sidewalkSalt = sidewalkSalt,
            invoiceShovelPrice = invoiceShovelPrice,
            estimatedQuote = estimatedQuote,
            serviceName = serviceName,
            family = family,
            billingKind = billingKind,
            unitLabel = unitLabel,
            pricingMode = pricingMode,
            unitPrice = unitPrice,
            requirePhoto = requirePhoto,
            // Stored as 1/0; any other value maps to unknown
            quantityAllowed = when (quantityAllowed) {
                1 -> true
                0 -> false
                else -> null
            }
        )
    }

    // ===== Route Mappers =====

    fun toEntity(route: Route): RouteEntity = with(route) {
        // Route maps field for field in both directions with no defaults or fallbacks. A nullable
        // id or clientCount passes through unchanged, and a round trip returns equal field values.
        RouteEntity(
            id = id,
            routeName = routeName,
            color = color,
            sortOrder = sortOrder,
            clientCount = clientCount
        )
    }

    fun toModel(entity: RouteEntity): Route = with(entity) {
        Route(
            id = id,
            routeName = routeName,
            color = color,
            sortOrder = sortOrder,
            clientCount = clientCount
        )
    }

    // ===== WorkOrder Mappers =====

    fun toEntity(workOrder: WorkOrder): WorkOrderEntity = with(workOrder) {
        // synced is always false here, so any model written through this mapper marks the row
        // unsynced, whatever its earlier state. A null id becomes 0.
        WorkOrderEntity(
            id = id ?: 0,
            jobId = jobId,
            startedAt = startedAt,
            completedAt = completedAt,
            notes = notes,
            workOrderNumber = workOrderNumber,
            status = status,
            depthBand = depthBand,
            depthMinIn = depthMinIn,
            depthMaxIn = depthMaxIn,
            synced = false
        )
    }

    /**
     * synced has no counterpart in the model and is dropped here. services stays null unless the
     * caller passes them.
     */
    fun toModel(entity: WorkOrderEntity, services: List<WorkOrderService>? = null): WorkOrder = with(entity) {
        WorkOrder(
            id = id,
            workOrderNumber = workOrderNumber,
            jobId = jobId,
            startedAt = startedAt,
            completedAt = completedAt,
            notes = notes,
            status = status,
            services = services,
            depthMinIn = depthMinIn,
            depthMaxIn = depthMaxIn,
            depthBand = depthBand
        )
    }

    // ===== WorkOrderService Mappers =====

    fun toEntity(service: WorkOrderService, workOrderId: Long): WorkOrderServiceEntity = with(service) {
        // The workOrderId argument is stored in place of any workOrderId on the model. The model's
        // siteServiceId is not written, and toModel rebuilds it from serviceId. A null
        // completionPct becomes 100 and a null quantity becomes 1.0. For example, completionPct
        // null with quantity 2.5 stores 100 and 2.5.
        WorkOrderServiceEntity(
            id = id ?: 0,
            workOrderId = workOrderId,
            serviceId = serviceId,
            serviceType = serviceType,
            amount = amount,
            notes = notes,
            completionPct = completionPct ?: 100,
            quantity = quantity ?: 1.0
        )
    }

    /**
     * The same 100 and 1.0 defaults apply on read. siteServiceId is not stored and always mirrors
     * serviceId.
     */
    fun toModel(entity: WorkOrderServiceEntity): WorkOrderService = with(entity) {
        // toEntity already fills 100 and 1.0, so these read-side defaults only change rows whose
        // completionPct or quantity columns were written as null by some other path.
        WorkOrderService(
            id = id,
            workOrderId = workOrderId,
            serviceId = serviceId,
            siteServiceId = serviceId,
            serviceType = serviceType,
            amount = amount,
            notes = notes,
            completionPct = completionPct ?: 100,
            quantity = quantity ?: 1.0
        )
    }
}
